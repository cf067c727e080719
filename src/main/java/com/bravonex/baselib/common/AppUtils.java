/*
 * Answers package queries about other installed apps and offers two dialog-showing entry points.
 * Both entry points delegate to DialogUtils.showDialog and so share its refusal rules.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class AppUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        // Null input answers false before any lookup.
        if (context == null || packageName == null) {
            return false;
        }
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed app's label, or the package name when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        // Unlike DialogUtils.getAppLabel, which falls back to empty, this falls back to the
        // package name and catches only the not-found case.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static boolean showDialog(FragmentManager manager, DialogFragment dialog, String tag) {
        return DialogUtils.showDialog(manager, dialog, tag);
    }

    public static boolean showDialogFragment(FragmentManager manager, DialogFragment dialog, String tag) {
        return DialogUtils.showDialog(manager, dialog, tag);
    }
}
