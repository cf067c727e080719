package com.bravonex.app.sns;

/** The account server answered with a non-zero code. */
public class SnsServerException extends Exception {
    private final int errorCode;

    public SnsServerException(int errorCode) {
        super("sns server error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
