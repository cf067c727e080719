/*
 * Checked exception carrying a numeric error code plus an optional message, HTTP error code, error
 * response and cause, all printed by toString.
 */
package com.bravonex.app.points.api;

public class ApiException extends Exception {

    /**
     * Package-private, so code in this package can fill these fields directly.
     */
    int code;
    String message;
    int httpErrCode;
    Object errorResponse;

    public ApiException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApiException "
                + "code: " + getCode()
                + ", message: " + message
                + ", httpErrCode: " + httpErrCode
                + ", errorResponse: " + errorResponse
                + ", errorCause: " + getCause();
    }
}
