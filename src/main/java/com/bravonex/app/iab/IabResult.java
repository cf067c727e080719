/*
 * Pairs a billing response code with its message; isSuccess and isFailure are exact opposites, so
 * every code falls under one of them.
 */
package com.bravonex.app.iab;

/**
 * Outcome of a billing call: response 0 is success, anything else a failure code.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The message is appended as is, so a null message prints as null.
        return "IabResult: " + response + " " + message;
    }
}
