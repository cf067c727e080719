/*
 * Lets AdMob mediation serve an interstitial through a Google InterstitialAd.
 * requestInterstitialAd creates the ad, attaches an InterstitialAdListener that relays events to
 * the mediation listener, and loads it with an AdMob extras bundle. showInterstitial later
 * displays whatever that ad holds. onDestroy only drops the reference, so a show after destroy
 * does nothing. pause and resume do no work.
 */
package com.bravonex.ad.custom

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.bravonex.baselib.release.GdprCheckUtils

class CustomAdxInterstitial : CustomEventInterstitial {

    private var interstitialAd: InterstitialAd? = null


    override fun onDestroy() {
        interstitialAd = null
    }

    override fun onPause() {

    }

    override fun onResume() {

    }

    override fun requestInterstitialAd(context: Context?,
                                       listener: CustomEventInterstitialListener?,
                                       adUnitId: String?,
                                       mediationAdRequest: MediationAdRequest?,
                                       customEventExtras: Bundle?) {

        interstitialAd = InterstitialAd(context).apply {
            setAdUnitId(adUnitId)
            // With a null mediation listener the ad gets a null AdListener, so none of its events
            // are reported anywhere.
            setAdListener(listener?.let { InterstitialAdListener(it) })
        }

        val extra = Bundle()
        if (!GdprCheckUtils.isConsentRequired()) {
            extra.putString("npa", "1")
        }
        val mediateAdRequest: AdRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extra)
                .build()
        // Only Error subclasses thrown by loadAd are caught; they are reported to the mediation
        // listener as failure code 1. Exceptions still propagate to the caller.
        try {
            interstitialAd?.loadAd(mediateAdRequest)
        } catch (e: Error) {
            e.printStackTrace()
            if (listener != null) {
                listener.onAdFailedToLoad(1)
            }
        }
    }



    /**
     * Does nothing if no request has run or after onDestroy. Whether showing before onAdLoaded
     * works is left to the SDK.
     */
    override fun showInterstitial() {
        interstitialAd?.show();
    }


    /**
     * Relays InterstitialAd callbacks one to one. onAdLoaded passes no view because the ad is
     * shown full screen by showInterstitial.
     */
    class InterstitialAdListener(private val listener: CustomEventInterstitialListener) : AdListener() {

        override fun onAdLeftApplication() {
            listener.onAdLeftApplication()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            listener.onAdFailedToLoad(errorCode)

        }

        override fun onAdClosed() {
            listener.onAdClosed()
        }

        override fun onAdOpened() {
            listener.onAdOpened()
        }

        override fun onAdLoaded() {
            listener.onAdLoaded()
        }

    }
}
