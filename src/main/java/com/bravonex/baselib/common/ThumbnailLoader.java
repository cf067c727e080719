/*
 * Decides whether a new bitmap should replace the one currently held.
 */
package com.bravonex.baselib.common;

import android.graphics.Bitmap;

public class ThumbnailLoader {

    /** True when candidate should replace current: there is no usable current one, or candidate has at least as many pixels. */
    public static boolean isBetterQuality(Bitmap candidate, Bitmap current) {
        if (candidate == null || candidate.isRecycled()) {
            return false;
        }
        if (current == null || current.isRecycled()) {
            return true;
        }
        if (candidate == current) {
            return false;
        }
        // Pixel counts are multiplied as long so large sizes cannot overflow int. For example,
        // 200×100 = 20000 is less than 150×150 = 22500, so the result is false.
        return (long) candidate.getWidth() * candidate.getHeight() >= (long) current.getWidth() * current.getHeight();
    }
}
