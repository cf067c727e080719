package com.bravonex.baselib.release;

/** The package name of the filter pack that the editor should select next; empty when none. */
public class ImageConfig {
    private static volatile String token;
    /** True while an activity built on ParentActivity is resumed. */
    public static volatile boolean enabled;

    public static String getToken() {
        return token == null ? "" : token;
    }

    public static void setToken(String value) {
        token = value;
    }
}
