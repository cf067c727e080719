/*
 * Tells whether the device runs API level 24 (Nougat) or later.
 */
package com.bravonex.baselib.util;

import android.os.Build;

public class AndroidVersion {
    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
