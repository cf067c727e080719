package com.bravonex.app.common;

/**
 * App-wide state shared by the screens.
 */
public class AppConfig {
    /** Set when this launch follows an update of the app. */
    public static boolean isUpgradeUser;
}
