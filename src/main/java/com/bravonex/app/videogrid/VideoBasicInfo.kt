/*
 * Turns a "WxH" resolution string into pixel sizes, sorts it against pixel-count thresholds, and
 * uses total device memory to decide whether the video should be scaled down. Every size check
 * re-parses the string through the width and height getters, so each call reads the resolution as
 * it stands.
 */
package com.bravonex.app.videogrid

import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.util.CrashlyticsUtils

/**
 * @param resolution 2160x3840
 */
data class VideoBasicInfo(
    val duration: Int,
    val resolution: String
) {
    /**
     * Splits on the multiplication sign first, then on a plain x, and takes the first part. A
     * blank string or one with neither separator gives 0, and a non-numeric part makes toInt
     * throw. Each read logs the raw string to crash reporting.
     */
    val width: Int
        get() {
            CrashlyticsUtils.log("getWidth called, resolution : $resolution")
            var w = 0
            if (resolution.isNotBlank()) {
                if (resolution.contains("×")) {
                    val s =
                        resolution.split("×")[0].trim()
                    if (s.isNotEmpty()) {
                        w = s.toInt()
                    }
                } else if (resolution.contains("x")) {
                    val s =
                        resolution.split("x")[0].trim()
                    if (s.isNotEmpty()) {
                        w = s.toInt()
                    }
                }
            }
            return w
        }

    /**
     * Takes the part after the separator, so "1920x" gives 0 because the second part is empty.
     */
    val height: Int
        get() {
            var h = 0
            if (resolution.isNotBlank()) {
                if (resolution.contains("×")) {
                    val s =
                        resolution.split("×")[1].trim()
                    if (s.isNotEmpty()) {
                        h = s.toInt()
                    }
                } else if (resolution.contains("x")) {
                    val s =
                        resolution.split("x")[1].trim()
                    if (s.isNotEmpty()) {
                        h = s.toInt()
                    }
                }
            }
            return h
        }

    fun isAtLeastFullHd() = width * height >= 2073600

    fun isAboveFullHd() = width * height > 2073600

    fun isAboveFullHdBelow4K() = isAboveFullHd() && !isAtLeast4K()

    /**
     * For the documented 2160x3840 example, 2160 times 3840 is 8294400, which meets this threshold
     * exactly.
     */
    fun isAtLeast4K() = width * height >= 8294400

    /**
     * Converts total memory from bytes to MB, then checks the branches in order. For example, 4000
     * MB with a 2160x3840 video takes the first branch and returns true. Above 4096 MB, only
     * content at or above the 4K threshold is downscaled.
     */
    fun shouldDownscale(): Boolean {
        val context = TheApplication.getAppContext()
        // total device memory in MB
        val total = (com.facebook.device.yearclass.DeviceInfo.getTotalMemory(context) / 1048576).toInt()
        return when {
            total > 3073 && isAtLeast4K() -> true
            total in 3073..4096 && isAboveFullHdBelow4K() -> true
            total in 3073..4096 && !isAboveFullHd() -> false
            total <= 3072 && isAtLeastFullHd() && !isAtLeast4K() -> true
            total <= 3072 && !isAtLeastFullHd() -> false
            else -> false
        }
    }

    companion object
}
