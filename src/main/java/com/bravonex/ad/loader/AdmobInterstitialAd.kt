/*
 * Wraps one AdMob interstitial. load builds the ad on the main dispatcher and attaches a listener:
 * a successful load stores the ad in sourceAd, and a success or failure is reported once to
 * adLoadListener. show and getSourceAd both consume the stored ad, so isAdValid becomes false
 * after either call until another load succeeds. Impression, click and close events go to
 * adImpressionListener.
 */
package com.bravonex.ad.loader

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AdmobInterstitialAd(val placementId: String) : BaseInterstitialAd() {

    /**
     * Non-null only between a successful load and the next show or getSourceAd call.
     */
    private var sourceAd: InterstitialAd? = null

    override fun show(activity: Activity): Boolean {
        return if (isAdValid()) {
            sourceAd?.show()
            // Cleared after showing so the same instance is never shown twice.
            sourceAd = null
            true
        } else {
            false
        }
    }

    override fun load(context: Activity) {
        // Built inside the coroutine on the dispatcher from Dispatchers.Main; every listener callback below
        // updates isLoading and the listeners.
        scope.launch(Dispatchers.Main) {
            val ad = InterstitialAd(context)
            ad.adUnitId = placementId
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    AppLog.verbose("onAdLoaded, placementId = $placementId")
                    sourceAd = ad
                    isLoading = false
                    adLoadListener?.onAdLoaded()
                    // Cleared after one report, so each load's outcome reaches the listener once.
                    adLoadListener = null
                }

                override fun onAdFailedToLoad(error: Int) {
                    AppLog.verbose("onAdFailedToLoad, placementId = $placementId, error = $error")
                    isLoading = false
                    adLoadListener?.onError()
                    adLoadListener = null
                }

                override fun onAdImpression() {
                    adImpressionListener?.onAdImpression()
                }

                override fun onAdClicked() {
                    adImpressionListener?.onAdClicked()
                }

                override fun onAdClosed() {
                    adImpressionListener?.onAdClosed()
                }
            }
            val extras = Bundle()
            // The extras carry "npa" = "1" only when isConsentRequired returns false; otherwise
            // the bundle is empty.
            if (!GdprCheckUtils.isConsentRequired()) {
                extras.putString("npa", "1")
            }
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)  // admobGDPR
                .build()
            try {
                isLoading = true
                ad.loadAd(adRequest)
            } catch (exception: Error) {
                adLoadListener?.onError()
                adLoadListener = null
            }
        }
    }

    override fun getSourceAd(): Any? {
        // Hands out the stored ad and clears the field, so the caller takes it over and a second
        // call returns null.
        return sourceAd.also { sourceAd = null }
    }

    override fun isAdValid(): Boolean {
        return sourceAd != null
    }
}
