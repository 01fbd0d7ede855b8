/*
 * Message-only checked exception, so each throwing method must declare or catch it.
 */
package org.fenvavia.jce.exception;

public class EncryptAlgException extends Exception {
    public EncryptAlgException(String message) {
        super(message);
    }
}
