package com.bravonex.app;

/**
 * Build constants, written by hand in place of the generated class.
 */
public final class BuildConfig {
    /** The distribution flavour: the website build checks for updates itself. */
    public static final String FLAVOR = "website";
}
