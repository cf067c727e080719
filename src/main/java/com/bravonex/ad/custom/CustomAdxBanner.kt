/*
 * Lets AdMob mediation serve a banner through a Google AdView. requestBannerAd builds an AdRequest
 * with a fixed content URL and an AdMob network extras bundle, then creates the AdView. The server
 * parameter becomes the ad unit id, and the view is loaded. BannerAdListener relays each AdView
 * event to the mediation listener and hands over the view itself once it loads. The pause, resume
 * and destroy calls act only on the view stored by the most recent request.
 */
package com.bravonex.ad.custom

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.bravonex.baselib.release.GdprCheckUtils

class CustomAdxBanner
    : CustomEventBanner {

    private var adView: AdView? = null


    // The safe calls here and in onPause and onResume turn lifecycle calls into no-ops until
    // requestBannerAd has created a view.
    override fun onDestroy() {
        adView?.destroy()
    }

    override fun onPause() {
        adView?.pause()
    }

    override fun onResume() {
        adView?.resume()
    }

    override fun requestBannerAd(context: Context,
                                 listener: CustomEventBannerListener,
                                 serverParameter: String,
                                 adSize: AdSize,
                                 mediationAdRequest: MediationAdRequest,
                                 customEventExtras: Bundle?) {
        val extra = Bundle()
        if (!GdprCheckUtils.isConsentRequired()) {
            extra.putString("npa", "1")
        }

        val adRequestBuilder = AdRequest.Builder()
        adRequestBuilder.setContentUrl("http://content.example/static/res/86/6f/app_android.txt")

        // Every request builds a fresh AdView and overwrites the stored one. The listener gets
        // this same instance so that onAdLoaded can hand it to mediation for display.
        adView = AdView(context).also {
            it.adUnitId = serverParameter
            it.adSize = adSize
            it.adListener = BannerAdListener(listener, it)
        }

        val mediateAdRequest = adRequestBuilder
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extra)
                .build()
        adView?.loadAd(mediateAdRequest)
    }

    // Relays each AdView callback one to one to the mediation listener. It keeps the view so that
    // the load event carries something to display.
    class BannerAdListener(private val listener: CustomEventBannerListener, private val view: View) : AdListener() {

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
            listener.onAdLoaded(view)
        }
    }
}
