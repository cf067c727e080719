/*
 * Maps AppConfig.launchSource to a byte channel. Positive values pass through, so
 * LAUNCH_SOURCE_BANNER gives 1, and zero or below gives -1.
 */
package com.bravonex.app.common;

/** The channel code that premium and editor reports carry: how the current flow was launched. */
public class AppChannelUtils {

    /** The launch source (AppConfig.LAUNCH_SOURCE_*) of the current flow; -1 when it was started the plain way. */
    public static byte getChannel() {
        return AppConfig.launchSource > 0 ? (byte) AppConfig.launchSource : -1;
    }
}
