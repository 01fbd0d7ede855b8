/*
 * Checked exception built from a message alone, with no wrapped cause.
 */
package org.fenvavia.jce.exception;

public class EncryptKeyException extends Exception {
    public EncryptKeyException(String message) {
        super(message);
    }
}
