/*
 * Mirrors AppVersion's isDebug and getVersionName, reading the same package data through the
 * application context; isDebugBuild is an alias of isDebug.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Build facts read from the installed package, for the libraries that can't see the app's BuildConfig.
 */
public class BuildConfigHelper {

    /** True for a debuggable build. */
    public static boolean isDebug() {
        // The flag comes from the debuggable attribute of the installed manifest, not from a
        // compile-time constant.
        return (TheApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugBuild() {
        return isDebug();
    }

    public static String getVersionName() {
        Context context = TheApplication.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be absent from the package, so null becomes empty.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
