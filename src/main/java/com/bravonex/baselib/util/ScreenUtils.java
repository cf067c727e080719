/*
 * Reads two screen measurements in pixels from the context's resources. The navigation-bar height
 * is the framework's own dimension of that name, and getIdentifier's 0 for a missing resource is
 * what yields the 0 result.
 */
package com.bravonex.baselib.util;

import android.content.Context;
import android.content.res.Resources;

/** Screen measurements. */
public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of the system navigation bar in pixels, 0 when the system has none. */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
