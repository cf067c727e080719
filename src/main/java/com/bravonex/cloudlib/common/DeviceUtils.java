/*
 * Screen width in pixels, taken from the context's current display metrics.
 */
package com.bravonex.cloudlib.common;

import android.content.Context;

public class DeviceUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
