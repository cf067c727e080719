/*
 * Reads and writes the photo and video save settings, and answers questions about the device's
 * heap, screen size class and orientation. Every preference call goes through prefs, which always
 * uses the application context, whatever context the caller passes. The setters use apply, so the
 * in-memory value changes at once and the disk write follows in the background. The private
 * constructor keeps the class from being instantiated; every member is static.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

/** Save settings kept in the default preferences, and facts about the device screen and memory. */
public final class DeviceInfo {
    /**
     * Package-private, so other classes in this package can read or write the same preference
     * entries.
     */
    static final String KEY_RESOLUTION = "SAVE_RESOLUTION";
    static final String KEY_FORMAT = "SAVE_FORMAT";
    static final String KEY_QUALITY = "SAVE_QUALITY";
    static final String KEY_VIDEO_QUALITY = "SAVE_VIDEO_QUALITY";
    static final String KEY_SIZE_CHECKED = "SAVE_SIZE_CHECKED";

    private DeviceInfo() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Long side in pixels of saved photos: 480, 720, 1024, 1080, 1660 or 2048. */
    public static int getSaveResolution(Context context) {
        // Returns 1080 until a value is stored.
        return prefs(context).getInt(KEY_RESOLUTION, 1080);
    }

    public static boolean isPngSaveFormat(Context context) {
        // The comparison ignores case, so "PNG" also counts. Any other stored value, and the
        // default "jpg" when nothing is stored, means JPEG.
        return "png".equalsIgnoreCase(prefs(context).getString(KEY_FORMAT, "jpg"));
    }

    /** Format 1 is JPEG, format 2 PNG. */
    public static boolean usesFirstPhotoFormat(Context context) {
        return !isPngSaveFormat(context);
    }

    /** smart, high, medium or low. */
    public static String getSaveQuality(Context context) {
        return prefs(context).getString(KEY_QUALITY, "smart");
    }

    /** low, medium, high or 1080p. */
    public static String getSaveVideoQuality(Context context) {
        return prefs(context).getString(KEY_VIDEO_QUALITY, "medium");
    }

    public static void setSaveVideoQuality(Context context, String quality) {
        prefs(context).edit().putString(KEY_VIDEO_QUALITY, quality).apply();
    }

    /** Large outputs need heap: 1660 px from 128 MB, 2048 px from 256 MB. */
    public static boolean canSave1660(Context context) {
        // Compares the heap ceiling of this process, not the memory free right now; the context is
        // not read.
        return Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;
    }

    public static boolean canSave2048(Context context) {
        return Runtime.getRuntime().maxMemory() >= 256L * 1024 * 1024;
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size bits are masked out of screenLayout first. Large and xlarge both pass, because
        // the size constants rise from small to xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return !isLandscape(context);
    }

    public static boolean isVertical(Context context) {
        return isPortrait(context);
    }

    /** Whether the largest photo size that fits in memory was already found on this device. */
    public static boolean isSizeChecked(Context context) {
        return prefs(context).getBoolean(KEY_SIZE_CHECKED, false);
    }

    public static void setSizeChecked(Context context) {
        // Only ever stores true; nothing in this class clears the flag.
        prefs(context).edit().putBoolean(KEY_SIZE_CHECKED, true).apply();
    }

    public static String getDeviceName(Activity activity) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
