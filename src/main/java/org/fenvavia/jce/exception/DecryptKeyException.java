/*
 * Checked exception holding a message and nothing else; callers must declare it.
 */
package org.fenvavia.jce.exception;

public class DecryptKeyException extends Exception {
    public DecryptKeyException(String message) {
        super(message);
    }
}
