/*
 * Preloads the image selector banner through the dispatcher's loader for that unit. It skips
 * activities that are finishing and users for whom ads are hidden. When no loader exists for the
 * unit, nothing happens.
 */
package com.bravonex.ad.banner

import android.app.Activity
import com.bravonex.ad.loader.PGAdDispatcher
import com.bravonex.cloudlib.ads.AdManager

/**
 * Preloads the image selector's banner so it is ready when the selector shows it.
 */
object BannerAdController {
    private const val IMAGE_SELECTOR_AD_UNIT_ID = "ADMOB_IMAGE_SELECTOR_AD_UNIT_ID"

    fun loadBanner(activity: Activity) {
        if (activity.isFinishing || AdManager.shouldHideAds()) return
        PGAdDispatcher.getAdmobAdLoader(IMAGE_SELECTOR_AD_UNIT_ID)?.load()
    }
}
