/*
 * Answers two questions for the image library: whether the app runs as the international edition,
 * judged from the session's country code, and where diagnostic breadcrumbs go, which is the
 * configured host's bug tracker.
 */
package com.bravonex.imagelib.common;

import com.bravonex.baselib.common.SessionState;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.ImageEditHost;
import com.bravonex.imagelib.ImageLibConfig;

/** The image library's view of the app edition and its bug-tracker log. */
public class FileStorage {

    /** The international edition (paid packs bought through Play); the China edition pays elsewhere. */
    public static boolean isOverseaVersion() {
        // Any country but "CN", in any letter case, counts as international; a null country also
        // does, because equalsIgnoreCase(null) is false.
        return !"CN".equalsIgnoreCase(SessionState.getCountry(TheApplication.getAppContext()));
    }

    /** Passes a breadcrumb to the host's bug tracker. */
    public static void log(String message) {
        ImageEditHost host = ImageLibConfig.getHost();
        // With no host configured, the message is dropped.
        if (host != null) {
            host.setBugTracker(message);
        }
    }
}
