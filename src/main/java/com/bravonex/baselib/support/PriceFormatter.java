/*
 * One formatter under three names; formatPrice and toLocalPrice only forward to format.
 */
package com.bravonex.baselib.support;

import android.text.TextUtils;

import java.util.Locale;

/** The price as shown in the store: "USD $ 1.99"; empty for a free item (no price or "0"). */
public class PriceFormatter {

    public static String format(String price) {
        // Only the exact strings "0" and "0.0" count as free; "0.00" becomes "USD $ 0.00".
        if (TextUtils.isEmpty(price) || "0".equals(price) || "0.0".equals(price)) {
            return "";
        }
        // Locale.US keeps the text the same whatever the device language.
        return String.format(Locale.US, "USD $ %s", price);
    }

    public static String formatPrice(String price) {
        return format(price);
    }

    public static String toLocalPrice(String price) {
        return format(price);
    }
}
