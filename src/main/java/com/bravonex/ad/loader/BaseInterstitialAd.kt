/*
 * Adds showing and an impression listener to BaseAd for full-screen ads. show returns whether
 * anything was shown.
 */
package com.bravonex.ad.loader

import android.app.Activity

abstract class BaseInterstitialAd : BaseAd() {

    interface BaseInterstitialAdListener {
        fun onAdImpression()
        fun onAdClosed()
        fun onAdClicked()
    }

    /**
     * Gets impression, click and close events from the subclass's SDK listener.
     */
    var adImpressionListener: BaseInterstitialAdListener? = null

    abstract fun show(activity: Activity): Boolean
}
