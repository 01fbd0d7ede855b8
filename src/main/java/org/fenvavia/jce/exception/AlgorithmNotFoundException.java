/*
 * Checked exception that encrypt throws when the content algorithm code is unknown.
 */
package org.fenvavia.jce.exception;

public class AlgorithmNotFoundException extends Exception {
    public AlgorithmNotFoundException(String message) {
        super(message);
    }
}
