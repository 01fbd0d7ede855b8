/*
 * Checked exception that stores its message through Exception and adds no fields.
 */
package org.fenvavia.jce.exception;

public class WriteEnvDataException extends Exception {
    public WriteEnvDataException(String message) {
        super(message);
    }
}
