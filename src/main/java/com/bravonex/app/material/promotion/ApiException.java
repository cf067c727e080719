/*
 * Exception for a failed API call that holds an integer code plus an optional message, HTTP error
 * code and error response.
 */
package com.bravonex.app.material.promotion;

public class ApiException extends Exception {
    int code;
    int httpErrorCode;
    String message;
    Object errorResponse;

    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ApiException(int code) {
        this.code = code;
    }

    public void setHttpErrorCode(int maybeErrorCode) {
        httpErrorCode = maybeErrorCode;
    }

    public int getCode() {
        return code;
    }

    /**
     * Prints every field even when it is unset: message and errorResponse show null, and
     * httpErrorCode shows 0.
     */
    @Override public String toString() {
        return "DiamondApiException" + " code: " + getCode() + ", message: "
            + message + ", httpErrCode: " + httpErrorCode
            + ", errorResponse: " + errorResponse
            + ", errorCause: " + getCause();
    }
}
