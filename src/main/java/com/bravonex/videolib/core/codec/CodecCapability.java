/*
 * Probes the device's codec list once per process and caches the answer in a static field.
 */
package com.bravonex.videolib.core.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** What the device's video codecs can do. */
public final class CodecCapability {
    /**
     * Null means not probed yet; after the first call the field holds the answer for the rest of
     * the process.
     */
    private static Boolean highResolution;

    /** Whether an H.264 encoder of the device takes 1920x1080 frames (checked once). */
    public static synchronized boolean supportsHighResolution() {
        if (highResolution == null) {
            boolean found = false;
            // REGULAR_CODECS lists the codecs meant for ordinary buffer-to-buffer use.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!"video/avc".equalsIgnoreCase(type)) continue;
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    // The OR keeps a true once any H.264 encoder accepts 1080p; capabilities
                    // without a video part count as false.
                    found |= caps != null && caps.isSizeSupported(1920, 1080);
                }
            }
            highResolution = found;
        }
        return highResolution;
    }
}
