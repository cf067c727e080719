/*
 * Tracks splash ad displays in the "splash_ad" preference file. recordShow increments pop_count
 * and stores the latest show time as pop_time, while canShow and getPopLimit return fixed values.
 */
package com.bravonex.ad.splash;

import android.content.Context;

import com.bravonex.ad.banner.AdPrefs;
import com.bravonex.baselib.common.TheApplication;

public class SplashAdDisplayLogic {

    private static String tag = "SplashAdDisplayLogic";

    public static int getPopLimit() {
        return 2;
    }

    public static boolean canShow() {
        return true;
    }

    /**
     * On an empty file the first call stores count 1. pop_time holds milliseconds since the epoch.
     */
    public static void recordShow() {
        Context context = TheApplication.getAppContext();
        int popCount = AdPrefs.getInstance().getInt(context, "splash_ad",  "pop_count", 0);
        AdPrefs.getInstance().putInt(context, "splash_ad", "pop_count", popCount + 1);
        AdPrefs.getInstance().putLong(context, "splash_ad", "pop_time", System.currentTimeMillis());

    }

}
