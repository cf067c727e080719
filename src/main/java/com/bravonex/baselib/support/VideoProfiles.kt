/*
 * Uses the camera's high-quality recording size to decide whether full-HD video is possible and
 * allowed.
 */
package com.bravonex.baselib.support

import android.media.CamcorderProfile
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.util.AppPrefUtils
import com.bravonex.baselib.util.CrashlyticsUtils

object VideoProfiles {
@JvmStatic fun isFullHd(): Boolean {
    return videoShortSide >= 1080
}

@JvmStatic val videoShortSide: Int
    get() {
        try {
            CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)?.let {
                // The shorter side ignores orientation: 1920x1080 and 1080x1920 both give 1080,
                // and 1280x720 gives 720.
                return if (it.videoFrameHeight > it.videoFrameWidth) it.videoFrameWidth else it.videoFrameHeight
            }
        } catch (e: Exception) {
            CrashlyticsUtils.logException(e)
        }
        return 0
    }

@JvmStatic fun isFullHdEnabled(): Boolean {
    // Short-circuits, so the camera is queried only after the preference check passes.
    return AppPreferences.getInstance().isShowSlideshowSaveDialog
            && isFullHd()
            && AppPrefUtils.isFullHdAllowed()
}
}
