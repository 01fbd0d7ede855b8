/*
 * Checked exception whose sole state is the message given to its constructor.
 */
package org.fenvavia.jce.exception;

public class DecryptDataException extends Exception {
    public DecryptDataException(String message) {
        super(message);
    }
}
