/*
 * Loads and shows one interstitial ad for a TopOn placement through the AnyThink SDK, behind the
 * BaseInterstitialAd contract. The load method builds an ATInterstitial on the main thread and
 * attaches a listener. When the ad loads, the listener stores it in sourceAd, clears isLoading and
 * notifies adLoadListener once. The show and getSourceAd methods each take sourceAd and clear it,
 * so each loaded ad is handed out at most once and load must run again before the next show.
 */
package com.bravonex.ad.loader

import android.app.Activity
import android.content.res.Resources
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToponInterstitialAd(val placementId: String) : BaseInterstitialAd() {

    /**
     * Set only by the loaded callback; cleared by show and getSourceAd, which keeps isAdValid
     * false once the ad has been used.
     */
    private var sourceAd: ATInterstitial? = null

    override fun load(activity: Activity) {
        this.scope.launch(Dispatchers.Main) {
            val atInterstitial = ATInterstitial(activity, this@ToponInterstitialAd.placementId).also {
                it.setAdListener(object : ATInterstitialListener {
                    override fun onInterstitialAdLoaded() {
                        AppLog.verbose("onAdLoaded, placementId = $placementId")
                        sourceAd = it
                        isLoading = false
                        adLoadListener?.onAdLoaded()
                        // Cleared after firing, so a load listener hears at most one result per
                        // load.
                        adLoadListener = null
                    }

                    override fun onInterstitialAdVideoStart(adInfo: ATAdInfo?) {

                    }

                    override fun onInterstitialAdLoadFail(error: AdError?) {
                        AppLog.verbose("onAdFailedToLoad, placementId = $placementId, error = $error")
                        isLoading = false
                        adLoadListener?.onError()
                        adLoadListener = null
                    }

                    override fun onInterstitialAdClicked(adInfo: ATAdInfo?) {
                        // Click and close reach adImpressionListener; the other callbacks do
                        // nothing.
                        adImpressionListener?.onAdClicked()
                    }

                    override fun onInterstitialAdVideoError(error: AdError?) {

                    }

                    override fun onInterstitialAdShow(adInfo: ATAdInfo?) {

                    }

                    override fun onInterstitialAdClose(adInfo: ATAdInfo?) {
                        adImpressionListener?.onAdClosed()
                    }

                    override fun onInterstitialAdVideoEnd(adInfo: ATAdInfo?) {

                    }

                })
            }
            try {
                isLoading = true
                // Screen width in pixels goes under "key_width" before load, so a 1080-pixel-wide
                // display passes 1080.
                atInterstitial.setLocalExtra(mapOf("key_width" to Resources.getSystem().displayMetrics.widthPixels))
                atInterstitial.load()
            } catch (e: Error) {
                adLoadListener?.onError()
                adLoadListener = null
            }
        }
    }

    override fun getSourceAd(): Any? {
        // The field is cleared before the local copy is returned, so the caller now owns the ad
        // and isAdValid turns false.
        val sourceAd = sourceAd
        this.sourceAd = null
        return sourceAd
    }

    override fun isAdValid() = sourceAd != null

    override fun show(activity: Activity): Boolean {
        return if (isAdValid()) {
            (sourceAd)?.show(activity)
            // Clearing after show makes a second show return false until another load succeeds.
            sourceAd = null
            true
        } else {
            false
        }
    }

}
