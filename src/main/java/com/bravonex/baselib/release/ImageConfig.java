/*
 * Holds two process-wide values that are read and written from different threads, hence volatile.
 */
package com.bravonex.baselib.release;

/** The package name of the filter pack that the editor should select next; empty when none. */
public class ImageConfig {
    private static volatile String filterPackage;
    /** True while an activity built on ParentActivity is resumed. */
    public static volatile boolean enabled;

    public static String getFilterPackage() {
        // Null maps to empty, so callers never get null.
        return filterPackage == null ? "" : filterPackage;
    }

    public static void setFilterPackage(String value) {
        filterPackage = value;
    }
}
