/*
 * Loads one AdMob unified native ad on the main dispatcher in the inherited scope. The
 * forUnifiedNativeAd callback keeps the ad in a local, and the listener's onAdLoaded then moves it
 * into sourceAd and notifies adLoadListener once. getSourceAd hands the ad out and clears it, so
 * isAdValid is true only until that call. Request extras and the content URL are attached to a
 * PublisherAdRequest.
 */
package com.bravonex.ad.loader

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AdmobNativeAd(val placementId: String) : BaseAd() {

    private var sourceAd: UnifiedNativeAd? = null

    override fun load(context: Activity) {
        // While a load is in flight, the current listener gets onError, but the method does not
        // return, so the new request below is still issued.
        if (isLoading){
            adLoadListener?.onError()
        }
        scope.launch(Dispatchers.Main) {
            val adRequestExtras = Bundle()
            if (!GdprCheckUtils.isConsentRequired()) {
                adRequestExtras.putString("npa", "1")
            }

            // Captured by the forUnifiedNativeAd lambda and read later by onAdLoaded.
            var nativeAd: UnifiedNativeAd? = null
            val contentUrl = "http://cdn.example/static/res/86/6f/content.txt"
            // Videos start muted. With setReturnUrlsForImageAssets(false), the SDK supplies image
            // assets themselves rather than only their URLs.
            val videoOptions = VideoOptions.Builder()
                    .setStartMuted(true)
                    .build()
            val adOptions = NativeAdOptions.Builder()
                    .setReturnUrlsForImageAssets(false)
                    .setVideoOptions(videoOptions)
                    .build()
            try {
                val adLoader = AdLoader.Builder(context, placementId)
                        .forUnifiedNativeAd { ad: UnifiedNativeAd ->
                            nativeAd = ad
                        }
                        .withAdListener(object : AdListener() {
                            override fun onAdLoaded() {
                                // Takes whatever ad the forUnifiedNativeAd lambda stored into
                                // nativeAd.
                                sourceAd = nativeAd
                                isLoading = false
                                adLoadListener?.onAdLoaded()
                                adLoadListener = null
                            }

                            override fun onAdFailedToLoad(errorCode: Int) {
                                isLoading = false
                                adLoadListener?.onError()
                                // Cleared after one report, as on success, so a later load needs a
                                // new listener.
                                adLoadListener = null
                            }

                        })
                        .withNativeAdOptions(adOptions)
                        .build()

                adLoader.loadAd(
                        PublisherAdRequest.Builder()
                                .setContentUrl(contentUrl)
                                .addNetworkExtrasBundle(AdMobAdapter::class.java, adRequestExtras)
                                .build()
                )
            } catch (e: Error) {
                // A thrown Error is only logged; adLoadListener is not told and isLoading is left
                // unchanged.
                CrashlyticsUtils.logException(e)
            }
        }

    }

    override fun getSourceAd(): Any? {
        // Returns the ad and clears the field, so a second call returns null.
        return sourceAd.also { sourceAd = null }
    }

    override fun isAdValid(): Boolean {
        return sourceAd != null
    }

}
