/*
 * Holds one process-wide Helper, built from the application context of whichever context reaches
 * getHelper first. Every later call returns that same object and ignores its argument. The method
 * is synchronized so two threads calling it for the first time at once cannot each build a Helper.
 */
package com.bravonex.baselib.util;

import android.content.Context;

/**
 * Image work shared by the app's views, bound to the application context.
 */
public final class ImageUtils {
    private static Helper helper;

    private ImageUtils() {
    }

    /** Holds the application context, so a view that keeps it does not keep its activity. */
    public static final class Helper {
        final Context context;

        Helper(Context context) {
            this.context = context.getApplicationContext();
        }
    }

    /** The app's one helper, made on first use. */
    public static synchronized Helper getHelper(Context context) {
        if (helper == null) {
            helper = new Helper(context);
        }
        return helper;
    }
}
