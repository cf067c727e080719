/*
 * Writes breadcrumbs at info level and caught exceptions at warning level with their stack traces,
 * both under one tag. String.valueOf turns a null breadcrumb into the text "null" before it
 * reaches Log.
 */
package com.bravonex.baselib.util;

import android.util.Log;

/**
 * Breadcrumbs and caught exceptions for crash reports. No crash-report service is linked into this
 * build, so they go to the log.
 */
public class CrashlyticsUtils {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "caught", throwable);
    }
}
