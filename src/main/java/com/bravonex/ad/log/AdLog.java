/*
 * Sends every ad log message to Crashlytics, and to Logcat at info level only while debugEnabled
 * is true. logInfo and logDebug behave the same. Both flags start from AdConfig.isAdLoggerEnabled,
 * read once at class load.
 */
package com.bravonex.ad.log;

import android.util.Log;

import com.bravonex.ad.config.AdConfig;
import com.bravonex.baselib.util.CrashlyticsUtils;

public class AdLog {
    private static final boolean initialDebugEnabled = AdConfig.isAdLoggerEnabled();
    /**
     * Neither log method reads logEnabled, which keeps its load-time value.
     */
    public static boolean debugEnabled = initialDebugEnabled;   // 运行时可能会变化

    public final static boolean logEnabled = AdConfig.isAdLoggerEnabled();
    public final static String tag = AdLog.class.getSimpleName();

    public static void logInfo(String tag, String msg) {
        CrashlyticsUtils.log(msg);
        if(!debugEnabled){
            return;
        }
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        CrashlyticsUtils.log(msg);
        if (!debugEnabled) {
            return;
        }
        Log.i(tag, msg);
    }
}
