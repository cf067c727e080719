/*
 * Converts dp to pixels with the display density, and reads screen size, status-bar height and
 * aspect ratio from display metrics. Methods that take a context use that context's resources,
 * while the dp-only overload uses the system resources.
 */
package com.bravonex.app.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DensityUtils {
    private DensityUtils() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 is 27.5 and gives 28.
        return Math.round(dp * getDensity(context));
    }

    public static int dpToPx(float dp) {
        // Reads the system resources' metrics, so it needs no context.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        // E.g. 1080 px at density 2.625 is about 411.4, which rounds to 411 dp.
        return Math.round(getScreenWidth(context) / getDensity(context));
    }

    /** Width in dp of the screen's shorter side, which is its width when held upright. */
    public static float getPortraitWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 24 dp when the platform has no status_bar_height dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : dpToPx(context, 24f);
    }

    /** True on screens whose long side is less than 16:9 of the short side. */
    public static boolean isLowAspectRatio(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // max(1, …) keeps a zero-sized metric from dividing by zero. 2340x1080 gives about 2.17,
        // which is not low; 1280x800 gives 1.6, which is below 16:9 (about 1.78).
        float ratio = (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
        return ratio < 16f / 9f;
    }
}
