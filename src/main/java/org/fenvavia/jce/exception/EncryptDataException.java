/*
 * Checked exception that records a message string and no cause.
 */
package org.fenvavia.jce.exception;

public class EncryptDataException extends Exception {
    public EncryptDataException(String message) {
        super(message);
    }
}
