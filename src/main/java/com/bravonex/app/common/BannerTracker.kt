/*
 * Writes each event to the crash log with the prefix "banner: " and does nothing else.
 */
package com.bravonex.app.common

import com.bravonex.baselib.util.CrashlyticsUtils

/** Leaves a breadcrumb of the screens that show a banner, so a crash report shows which one was up. */
object BannerTracker {
    @JvmStatic
    fun log(event: String) {
        CrashlyticsUtils.log("banner: $event")
    }
}
