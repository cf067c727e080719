/*
 * Offers one shared instance whose getter looks up the launcher label again on every call, using
 * the application context, so no Activity is needed.
 */
package com.bravonex.baselib;

import android.content.Context;

import com.bravonex.baselib.common.TheApplication;

/**
 * Facts about the installed app that requests report.
 */
public class AppInfo {
    public static final AppInfo instance = new AppInfo();

    /** The app's label as the launcher shows it. */
    public String getAppName() {
        Context context = TheApplication.getAppContext();
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
