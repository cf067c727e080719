/*
 * Screen measures and fitting text to a pixel width, both read through the context's resources or
 * the given paint.
 */
package com.bravonex.cloudlib.common;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;

public class DisplayUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The text cut to fit maxWidth pixels, ending in an ellipsis when cut. */
    public static String truncateText(TextPaint paint, float maxWidth, String text) {
        // A negative maxWidth is handled as 0.
        return TextUtils.ellipsize(text, paint, Math.max(maxWidth, 0f), TextUtils.TruncateAt.END).toString();
    }
}
