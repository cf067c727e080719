/*
 * Converts dp to whole pixels by display density, rounded to nearest: 10 dp at 1.5 gives 15.
 */
package com.bravonex.cloudlib.common;

import android.content.res.Resources;
import android.util.TypedValue;

public class UIUtils {
    public static int dpToPx(Resources res, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }
}
