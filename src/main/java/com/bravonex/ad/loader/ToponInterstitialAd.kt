package com.bravonex.ad.loader

import android.app.Activity
import android.content.res.Resources
import com.anythink.a.b.a_2
import com.anythink.a.b.c_2
import com.anythink.core.b.m
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.bc
import kotlinx.coroutines.launch

class ToponInterstitialAd(val placementId: String) : BaseInterstitialAd() {

    /**
     * Holds the ad only after a successful load; cleared when it is shown or handed out, so each
     * loaded ad is used at most once.
     */
    private var sourceAd: a_2? = null

    override fun load(activity: Activity) {
        this.scope.launch(bc.b()) {
            val atInterstitial = a_2(activity, this@ToponInterstitialAd.placementId).also {
                it.a(object : c_2 {
                    override fun onInterstitialAdLoaded() {
                        AppLog.verbose("onAdLoaded, placementId = $placementId")
                        // Stored before the listener is told, so isAdValid() is already true when
                        // onAdLoaded() runs.
                        sourceAd = it
                        setLoading(false)
                        adLoadListener?.onAdLoaded()
                        // Each listener hears at most one load result; a later load needs a new
                        // listener.
                        adLoadListener = null
                    }

                    override fun onInterstitialAdVideoStart(adInfo: com.anythink.core.b.a_2?) {

                    }

                    override fun onInterstitialAdLoadFail(error: m?) {
                        AppLog.verbose("onAdFailedToLoad, placementId = $placementId, error = $error")
                        setLoading(false)
                        adLoadListener?.onError()
                        adLoadListener = null
                    }

                    override fun onInterstitialAdClicked(adInfo: com.anythink.core.b.a_2?) {
                        adImpressionListener?.onAdClicked()
                    }

                    override fun onInterstitialAdVideoError(error: m?) {

                    }

                    override fun onInterstitialAdShow(adInfo: com.anythink.core.b.a_2?) {

                    }

                    override fun onInterstitialAdClose(adInfo: com.anythink.core.b.a_2?) {
                        adImpressionListener?.onAdClosed()
                    }

                    override fun onInterstitialAdVideoEnd(adInfo: com.anythink.core.b.a_2?) {

                    }

                })
            }
            try {
                setLoading(true)
                // Passes the full screen width in pixels as the "key_width" option before the load
                // starts.
                atInterstitial.a(mapOf("key_width" to Resources.getSystem().displayMetrics.widthPixels))
                atInterstitial.a()
            } catch (e: Error) {
                adLoadListener?.onError()
                adLoadListener = null
            }
        }
    }

    override fun getSourceAd(): Any? {
        // Read and clear: the caller takes the ad, and isAdValid() turns false afterwards.
        val sourceAd = sourceAd
        this.sourceAd = null
        return sourceAd
    }

    override fun isAdValid() = sourceAd != null

    override fun show(activity: Activity): Boolean {
        return if (isAdValid()) {
            (sourceAd)?.a(activity)
            // Cleared right after showing so the same ad is not shown twice.
            sourceAd = null
            true
        } else {
            false
        }
    }

}
