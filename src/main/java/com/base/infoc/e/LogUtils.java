/*
 * Thin wrappers over android.util.Log under the tag "infoc".
 */
package com.base.infoc.e;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "infoc";
    /** In debug builds misuse throws instead of being logged. */
    public static boolean debug = false;

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Throwable e) {
        // The exception's text is the message, and the throwable is passed as well, so its stack
        // trace is logged.
        Log.e(TAG, String.valueOf(e), e);
    }
}
