/*
 * A set of static helpers covering package facts, SDK-level checks, dialog showing, locale
 * strings, request trace ids, cloud-config checks for the camera's high resolution, and app
 * lookups. Package reads go through one private helper that returns null on failure, and each
 * public method turns that null into its own fallback. The showing methods are aliases of
 * showDialog, so all of them share one set of refusal rules.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Small helpers about the app and the device.
 */
public class DialogUtils {

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(TheApplication.getAppContext());
        // versionCode is the legacy int field; a failed read gives 0.
        return info == null ? 0 : info.versionCode;
    }

    /** AlarmManager.OnAlarmListener exists from Android N on. */
    public static boolean supportsAlarmListener() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** View.postOnAnimation exists from Jelly Bean on. */
    public static boolean isPostOnAnimationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsStateListAnimator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Shows the dialog unless the manager is missing or already holds one under the tag; allows state loss. */
    public static boolean showDialog(androidx.fragment.app.FragmentManager manager,
                                     androidx.fragment.app.DialogFragment dialog, String tag) {
        // Each check prevents a double show: adding a fragment that is already added throws
        // IllegalStateException, and a taken tag means a copy is already up. A null tag skips the
        // tag check.
        if (manager == null || dialog == null || manager.isDestroyed() || dialog.isAdded()
                || (tag != null && manager.findFragmentByTag(tag) != null)) {
            return false;
        }
        // commitAllowingStateLoss works even after the activity has saved its state, where commit
        // would throw; the dialog may then not survive a recreate. The commit runs later, not at
        // once.
        manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        return true;
    }

    /** True when the manager holds a dialog fragment under the tag whose dialog is on screen. */
    public static boolean isDialogShowing(androidx.fragment.app.FragmentManager manager, String tag) {
        androidx.fragment.app.Fragment f = manager == null ? null : manager.findFragmentByTag(tag);
        // getDialog is null until the dialog is created, so a fragment not yet shown counts as not
        // showing; any other fragment type under the tag answers false.
        return f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing();
    }

    public static boolean show(androidx.fragment.app.FragmentManager manager,
                               androidx.fragment.app.DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }

    public static boolean showDialogFragment(androidx.fragment.app.FragmentManager manager,
                                             androidx.fragment.app.DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }

    /** The app's version name; null when the package cannot be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Unlike getVersionCode, the failure value here is null rather than zero.
        return info == null ? null : info.versionName;
    }

    /** The region code upper-cased, e.g. "us" gives "US"; an empty code stays empty. */
    public static String getCountryCode(String country) {
        // Locale.US keeps the casing rule fixed; under a Turkish default locale, "i" would
        // upper-case to a dotted capital I.
        return country == null ? "" : country.toUpperCase(java.util.Locale.US);
    }

    /** The default locale as language_COUNTRY, e.g. "en_US". */
    public static String getLocaleString() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // A locale without a country gives the language alone, e.g. "en".
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** An id for one request: the device key, the time and a random part. */
    public static String getTraceId(String deviceKey) {
        // The form is key-millis-eight hex characters, where the last part is the first block of a
        // random UUID; a null key gives a leading dash. Ids made in the same millisecond differ
        // only in the random part.
        return (deviceKey == null ? "" : deviceKey) + "-" + System.currentTimeMillis() + "-"
                + java.util.UUID.randomUUID().toString().substring(0, 8);
    }

    /** The device's country code, e.g. "US"; empty when the locale has none. */
    public static String getCountry() {
        return java.util.Locale.getDefault().getCountry();
    }

    /** The device's language code, e.g. "en". */
    public static String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /** True when the device runs OpenGL ES 2.0 or newer, which the camera's GL effects need. */
    public static boolean isSupported() {
        android.app.ActivityManager am = (android.app.ActivityManager) TheApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 is 2.0 and 0x30000 also passes.
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /** True when there is no network; the no-network dialog is shown then. */
    public static boolean isNetworkUnavailable(Context context) {
        if (com.bravonex.baselib.network.NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        // This check has a side effect: every call that answers true also asks for the dialog.
        com.bravonex.baselib.network.NetworkUtils.showNoNetworkDialog(context);
        return true;
    }

    /** Whether the cloud config lists this device's chipset (Build.HARDWARE) as fit for the camera's high resolution. */
    public static boolean isSupportedChipset() {
        // The empty default means that when the config has no list, no device passes.
        return listed(com.bravonex.baselib.proxy.CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "high_res_chipsets", ""), Build.HARDWARE);
    }

    /** Whether the cloud config lists this device model as fit for the camera's high resolution. */
    public static boolean isSupportedModel() {
        return listed(com.bravonex.baselib.proxy.CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "high_res_models", ""), Build.MODEL);
    }

    /** The cloud switch for the camera's high resolution, on unless the config turns it off. */
    public static boolean isHighResAllowed() {
        // true is passed as the fallback for when the config has no such switch.
        return com.bravonex.baselib.proxy.CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "camera", "high_res_switch", true);
    }

    /** Promotion dialogs (such as the video trial offer) are shown only to users who are not premium. */
    public static boolean canShowDialog() {
        return !com.bravonex.baselib.pro.ProUtils.isProUser();
    }

    private static boolean listed(String list, String name) {
        if (list == null || list.isEmpty() || name == null || name.isEmpty()) return false;
        // Entries are trimmed and compared ignoring case, so the list "abc, Xyz 5" with the name
        // "xyz 5" matches on the second entry. An empty entry, as from ",,", never matches, since
        // the name is non-empty.
        for (String s : list.split(",")) if (s.trim().equalsIgnoreCase(name)) return true;
        return false;
    }

    public static boolean canResolveIntent(android.content.Context context, android.content.Intent intent) {
        // False when no activity can handle the intent, which is the case where startActivity
        // would throw ActivityNotFoundException.
        return context != null && intent != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isAppInstalled(android.content.Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's name as the launcher shows it; empty when the app is not installed. */
    public static String getAppLabel(android.content.Context context, String packageName) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            // Any failure, including a missing app or a null context, gives empty.
            return "";
        }
    }
}
