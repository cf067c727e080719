/*
 * Loads a Google unified native ad for AdMob mediation and presents it through a
 * UnifiedNativeAdMapper. requestNativeAd first destroys any ad it still holds. It then builds
 * native options from the mediation request, falling back to defaults, and loads through an
 * AdLoader with a PublisherAdRequest. A successful load stores the ad and wraps it in
 * UnifiedNativeMapper before reporting it. NativeAdListener relays the remaining events. The
 * mapper copies the assets once, when constructed, and binds the original ad to the view in
 * trackViews.
 */
package com.bravonex.ad.custom

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.mediation.NativeMediationAdRequest
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.customevent.CustomEventNative
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener
import com.bravonex.baselib.release.GdprCheckUtils

class CustomAdxNative : CustomEventNative {

    private var unifiedNativeAd: UnifiedNativeAd? = null
    private var context: Context? = null

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onDestroy() {
        unifiedNativeAd?.destroy()
        unifiedNativeAd = null
    }

    override fun requestNativeAd(context: Context?,
                                 listener: CustomEventNativeListener?,
                                 serverParameter: String?,
                                 nativeMediationAdRequest: NativeMediationAdRequest?,
                                 customEventExtras: Bundle?) {
        this.context = context
        // At most one native ad is held. Destroying the previous one first means a repeated
        // request does not keep the older ad's resources alive.
        unifiedNativeAd?.destroy()
        unifiedNativeAd = null

        val extras = Bundle()
        if (!GdprCheckUtils.isConsentRequired()) {
            extras.putString("npa", "1")
        }

        val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()


        // Each option comes from the mediation request's nativeAdOptions when present. With a null
        // request or options, the defaults are image URLs on, a single image and any orientation.
        // For example, a request asking for multiple images passes true through, while a missing
        // one yields false.
        val adOptions = NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(nativeMediationAdRequest?.nativeAdOptions?.shouldReturnUrlsForImageAssets()
                        ?: true)
                .setRequestMultipleImages(nativeMediationAdRequest?.nativeAdOptions?.shouldRequestMultipleImages()
                        ?: false)
                .setImageOrientation(nativeMediationAdRequest?.nativeAdOptions?.imageOrientation
                        ?: NativeAdOptions.ORIENTATION_ANY)
                .setVideoOptions(videoOptions)
                .build()

        val adLoader = AdLoader.Builder(context, serverParameter)
                .forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                    // Stored before notifying so that onDestroy, or the next request, can destroy
                    // the ad that mediation is showing.
                    this.unifiedNativeAd = it
                    listener?.onAdLoaded(UnifiedNativeMapper(it))
                })
                .withAdListener(NativeAdListener(listener))
                .withNativeAdOptions(adOptions)
                .build()

        val publisherAdRequest = PublisherAdRequest.Builder()
                .setContentUrl("http://content.example/static/res/86/6f/app_android.txt")
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        adLoader.loadAd(publisherAdRequest)
    }

    /**
     * Relays AdLoader events to a possibly null listener. onAdLoaded is not overridden, because
     * success is reported by the unified-ad callback in requestNativeAd.
     */
    class NativeAdListener(private val listener: CustomEventNativeListener?) : AdListener() {

        override fun onAdImpression() {
            listener?.onAdImpression()
        }

        override fun onAdLeftApplication() {
            listener?.onAdLeftApplication()
        }

        override fun onAdClicked() {
            listener?.onAdClicked()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            listener?.onAdFailedToLoad(errorCode)
        }

        override fun onAdClosed() {
            listener?.onAdClosed()
        }

        override fun onAdOpened() {
            listener?.onAdOpened()
        }


    }

    /**
     * Exposes a loaded UnifiedNativeAd as mediation assets by copying its fields into the mapper
     * at construction. Later changes to the ad are not reflected.
     */
    class UnifiedNativeMapper(private val nativeAd: UnifiedNativeAd) : UnifiedNativeAdMapper() {

        init {
            headline = nativeAd.headline
            body = nativeAd.body
            callToAction = nativeAd.callToAction
            starRating = nativeAd.starRating
            store = nativeAd.store
            icon = nativeAd.icon
            advertiser = nativeAd.advertiser
            // Images are copied into a new list owned by the mapper rather than sharing the ad's
            // list.
            images = ArrayList<NativeAd.Image>().also {
                for (image in nativeAd.images) {
                    it.add(image)
                }
            }
            price = nativeAd.price

            // The ad's extras are copied into a fresh Bundle before being handed to the mapper.
            val extras = Bundle()
            extras.putAll(nativeAd.extras)
            extras.let { setExtras(it) }
            // With both overrides false, the mapper takes over neither click handling nor
            // impression recording.
            overrideClickHandling = false
            overrideImpressionRecording = false
        }

        override fun trackViews(view: View?,
                                clickableAssetViews: MutableMap<String, View>?,
                                nonClickableAssetViews: MutableMap<String, View>?) {
            // Only a UnifiedNativeAdView container gets the original ad attached; any other view
            // is left untouched. The asset view maps are not used.
            val nativeAdView = view as? UnifiedNativeAdView
            nativeAdView?.setNativeAd(nativeAd)
        }
    }

}
