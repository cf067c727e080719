/*
 * Tries a placement's ad sources one after another. When a source fails, the next is tried; the
 * first to load is reported through the callback, and the callback gets onError once the list runs
 * out. Only the ad being tried or shown is kept in current, and listeners of ads that have been
 * replaced are ignored. Once an ad is loaded, showIn puts a banner's view into a container or
 * shows an interstitial, and detach releases everything. The companion gives a shared manager for
 * the editor banner.
 */
package com.bravonex.ad.manager

import android.app.Activity
import android.view.ViewGroup
import com.bravonex.ad.loader.AdCallBack
import com.bravonex.ad.loader.BaseAd
import com.bravonex.ad.loader.BaseInterstitialAd
import com.bravonex.ad.loader.PGAdDispatcher
import com.bravonex.ad.loader.ToponBannerAd
import com.bravonex.ad.loader.ToponInterstitialAd
import com.bravonex.ad.loader.ToponNativeAd
import com.bravonex.cloudlib.ads.AdManager as AdRules

/**
 * Loads a placement's ad sources in order until one fills, and reports the outcome to one
 * AdCallBack. Nothing is loaded while ads are hidden (premium, switched off).
 */
class AdManager(private val adDataList: List<AdData>) {

    enum class AdType { TOPON_BANNER, TOPON_INTERSTITIAL, TOPON_NATIVE }

    private var callBack: AdCallBack? = null
    private var activity: Activity? = null
    /**
     * The ad being tried or held; takeAd and detach set it to null.
     */
    private var current: BaseAd? = null

    fun setCallBack(callBack: AdCallBack?) {
        this.callBack = callBack
    }

    /** Starts loading for this activity; the result goes to the callback. */
    fun attach(activity: Activity) {
        this.activity = activity
        // Even with ads hidden the callback hears onError, so callers get an answer.
        if (AdRules.shouldHideAds()) {
            callBack?.onError()
            return
        }
        loadFrom(0)
    }

    private fun loadFrom(index: Int) {
        // After detach the activity is null, so a late error stops the chain here.
        val host = activity ?: return
        // With two sources, index 2 means both have failed.
        if (index >= adDataList.size) {
            current = null
            callBack?.onError()
            return
        }
        val ad = create(adDataList[index])
        current = ad
        ad.adLoadListener = object : BaseAd.IBaseAdLoadListener {
            override fun onAdLoaded() {
                callBack?.onAdLoaded()
            }

            override fun onError() {
                // Once takeAd or detach has cleared current, it no longer points at this ad, so
                // its errors don't start loading again.
                if (current === ad) loadFrom(index + 1)
            }

            override fun onAdClicked() {
                callBack?.onAdClicked()
            }
        }
        // The listener is set before load, so a result that comes back at once is not lost.
        ad.load(host)
    }

    private fun create(data: AdData): BaseAd = when (data.type) {
        AdType.TOPON_BANNER -> ToponBannerAd(data.placementId)
        AdType.TOPON_INTERSTITIAL -> ToponInterstitialAd(data.placementId)
        AdType.TOPON_NATIVE -> ToponNativeAd(data.placementId)
    }

    fun isAdReady(): Boolean = current?.isAdValid() == true

    /** Hands the loaded ad to the caller, who shows it; this manager lets go of it. */
    fun takeAd(): BaseAd? = current.also { current = null }

    /** Shows the loaded ad: a banner inside the container, an interstitial over the activity. */
    fun showIn(container: ViewGroup) {
        val ad = current ?: return
        if (!ad.isAdValid()) return
        // A banner's view is first taken out of any earlier parent, because Android throws when a
        // view that already has a parent is added.
        when (ad) {
            is ToponBannerAd -> (ad.getSourceAd() as? android.view.View)?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                container.addView(view)
            }
            is BaseInterstitialAd -> activity?.let { ad.show(it) }
            else -> Unit
        }
    }

    fun detach(container: ViewGroup) {
        container.removeAllViews()
        // The ad is destroyed before the reference is dropped, and the callback is cleared so no
        // result arrives after detach.
        current?.destroy()
        current = null
        activity = null
        callBack = null
    }

    companion object {
        /** The banner placement that dialogs show their ad through. */
        @JvmStatic
        val renderer: AdManager by lazy {
            // Computed once, on first use. Without a dispatcher entry, the empty list makes every
            // attach end in onError.
            PGAdDispatcher.getAdManager(PGAdDispatcher.Placement.EDITOR_BANNER) ?: AdManager(emptyList())
        }
    }
}
