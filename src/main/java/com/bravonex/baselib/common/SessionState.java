/*
 * Reads package and locale facts from a Context, returning false or the default locale when the
 * context is missing.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/** Facts about the device session that requests and screens need: installed apps and the user's locale. */
public class SessionState {
    public static boolean isAppInstalled(Context context, String packageName) {
        // A missing context or package name counts as not installed.
        if (context == null || packageName == null) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getCountry(Context context) {
        // Empty when the locale has no country part.
        return locale(context).getCountry();
    }

    /** The locale as language_COUNTRY, e.g. "en_US". */
    public static String getLocale(Context context) {
        return locale(context).toString();
    }

    private static Locale locale(Context context) {
        // Uses the first locale of the current configuration; without a context, falls back to the
        // JVM default.
        return context == null ? Locale.getDefault() : context.getResources().getConfiguration().getLocales().get(0);
    }
}
