/*
 * Supplies typefaces three ways: from app asset fonts with a per-name cache, by mapping a numeric
 * family code to a system family name, and by asking AccessibilityManager through reflection
 * whether high text contrast is on.
 */
package com.bravonex.baselib.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class TypefaceUtils {

    /**
     * Shared static cache keyed by asset file name; Hashtable synchronises each get and put.
     */
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
    public static Typeface loadTypeface(Context context, String assetTypefaceName) {
        Typeface tf = null;
        if (fontCache != null) {
            tf = fontCache.get(assetTypefaceName);
            if (tf == null) {
                try {
                   // Font files are looked up under the fonts/ asset folder, so a name like
                   // Roboto.ttf loads fonts/Roboto.ttf.
                   tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + assetTypefaceName);
                } catch (Exception e) {
                    // A load that throws returns null to the caller rather than Typeface.DEFAULT,
                    // and nothing is cached.
                    return null;
                }
                if (tf != null) {
                    fontCache.put(assetTypefaceName, tf);
                }
            }
        }
        return (tf == null) ? Typeface.DEFAULT : tf;
    }

    public static Typeface createFontByFamily(int fontFamily, int style) {
        // Below API 16 no family is resolved and the caller gets null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }
        String family;
        switch (fontFamily) {
            case 0:
                family = "sans-serif";
                break;
            case 1:
                family = "sans-serif-light";
                break;
            case 2:
                family = "sans-serif-condensed";
                break;
            case 3:
                family = "sans-serif-light";
                break;
            case 4:
                family = "sans-serif-black";
                break;
            case 5:
                family = "sans-serif-medium";
                break;
            default:
                family = "fallback";
                break;
        }
        return Typeface.create(family, style);
    }


    public static boolean isHighTextContrastActive(Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        Method method = null;
        try {
            Class accessibilityManagerClass = accessibilityManager.getClass();
            // Looked up by name at runtime; if absent, the failure is reported and method stays
            // null.
            method = accessibilityManagerClass.getMethod("isHighTextContrastEnabled");
        } catch (NoSuchMethodException e) {
            CrashlyticsUtils.logException(new Throwable("isHighTextContrastEnabled not found in AccessibilityManager: " + e));
        }

        try {
            // With method null this throws, and the catch turns it into false; a non-Boolean
            // result also gives false.
            Object result = method.invoke(accessibilityManager);
            if (result instanceof Boolean) {
                return (boolean) result;
            }
        } catch (Exception ignored) {

        }
        return false;
    }
}
