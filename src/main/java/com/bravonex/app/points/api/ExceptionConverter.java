/*
 * Turns any Throwable into an ApiException with a numeric code, so callers deal with one error
 * type.
 */
package com.bravonex.app.points.api;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

public class ExceptionConverter {

    public static ApiException toApiException(Throwable throwable) {
        ApiException apiException = null;
        if (throwable != null) {
            // An existing ApiException, either the throwable itself or its direct cause, is reused
            // as it is instead of being wrapped.
            if (throwable instanceof ApiException) {
                apiException = (ApiException) throwable;
            } else if (throwable.getCause() instanceof ApiException) {
                apiException = (ApiException) throwable.getCause();
            }

            if (apiException == null) {
                // map the network failure to an error code
                if (throwable instanceof SocketTimeoutException
                        || throwable.getCause() != null && throwable.getCause() instanceof SocketTimeoutException) {
                    apiException = new ApiException(102);
                } else if (throwable instanceof SSLException
                        || throwable.getCause() != null && throwable.getCause() instanceof SSLException) {
                    apiException = new ApiException(121);
                } else if (throwable instanceof SocketException
                        || throwable.getCause() != null && throwable.getCause() instanceof SocketException) {
                    apiException = new ApiException(123);
                } else if (throwable instanceof TimeoutException
                        || throwable.getCause() != null && throwable.getCause() instanceof TimeoutException) {
                    apiException = new ApiException(124);
                } else {
                    apiException = new ApiException(101);
                }
                // The new exception keeps the original as its cause, so toString can print it.
                apiException.initCause(throwable);
            }
            // The message comes from the incoming throwable and replaces any message a reused
            // ApiException already had.
            apiException.setMessage(throwable.getMessage());
        } else {
            // Null input still yields an exception, with code 101 and no message or cause.
            apiException = new ApiException(101);
        }

        return apiException;

    }
}
