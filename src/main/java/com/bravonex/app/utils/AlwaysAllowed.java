/*
 * Gives a permission check that answers true on every call.
 */
package com.bravonex.app.utils;

public class AlwaysAllowed {
    public static boolean isAllowed() { return true; }
}
