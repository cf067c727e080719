/*
 * A checked exception for in-app billing failures, with or without a message.
 */
package com.bravonex.app.iab;

public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    public IabException() {
    }

    public IabException(String message) {
        super(message);
    }
}
