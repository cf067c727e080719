/*
 * Pairs each download failure kind with a short message tag and a numeric code from 5000 to 5005;
 * the constructor takes the tag first and the code second.
 */
package com.bravonex.app.download;

public enum ErrorCode {
    ERROR_NETWORK("network", 5000),
    ERROR_CHECK("check", 5001),
    ERROR_DOWNLOAD("download", 5002),
    ERROR_MD5("md5", 5003),
    ERROR_USB("usb", 5004),
    ERROR_CANCEL("cancel", 5005);

    private final int code;
    private final String errorMessage;

    ErrorCode(String error, int errorCode) {
        this.errorMessage = error;
        this.code = errorCode;
    }

    public String getMessage() {
        return this.errorMessage;
    }

    public int getCode() {
        return this.code;
    }
}
