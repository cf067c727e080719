/*
 * Reads build facts from the installed package through the application context each time they are
 * asked for, so nothing is cached. The three environment checks form a chain, from isOnlineVersion
 * to isTestEnv to isDebug, so all three always agree with the debuggable flag.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about this build of the app.
 */
public class AppVersion {

    /** The distribution channel, from the manifest's "channel" meta-data; empty when none. */
    public static String getGpChannel() {
        Context context = TheApplication.getAppContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; String.valueOf also turns a value
            // stored as a number into text.
            Object channel = info.metaData == null ? null : info.metaData.get("channel");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** True for a debuggable build. */
    public static boolean isDebug() {
        return (TheApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Debug builds talk to the stage servers. */
    public static boolean isTestEnv() {
        return isDebug();
    }

    /** A build that talks to the online dev servers instead of production: the test builds. */
    public static boolean isOnlineVersion() {
        return isTestEnv();
    }

    public static String getVersionName() {
        Context context = TheApplication.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        // Delegates to DialogUtils, which gives 0 when the package cannot be read.
        return DialogUtils.getVersionCode();
    }

    /** True within the first day after the app was installed. */
    public static boolean isNewUser() {
        Context context = TheApplication.getAppContext();
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // The window is 24 × 3600 × 1000 = 86,400,000 ms. An app installed ten hours ago gives
            // 36,000,000, which is below the window, so the answer is true. An install time of
            // zero counts as not new.
            return installed > 0 && System.currentTimeMillis() - installed < 24L * 3600 * 1000;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
