/*
 * Checked exception that only passes a message string to its superclass.
 */
package org.fenvavia.jce.exception;

public class CertificateNotMatchException extends Exception {
    public CertificateNotMatchException(String message) {
        super(message);
    }
}
