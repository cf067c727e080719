package com.bravonex.app.points.api;

/**
 * Turns any failure of a points/cloud API call into the ApiException that callers show.
 */
public class ApiExceptionUtils {
    public static ApiException getApiException(Throwable throwable) {
        return ExceptionConverter.toApiException(throwable);
    }
}
