/*
 * Chooses between banner and native AdMob ads by placement id. If the id's last segment is
 * "banner", ignoring case, load builds an AdmobBannerDataHandle itself and caches it in
 * cachedBannerDataHandle; otherwise it defers to the native loading in the superclass, which fills
 * cachedDataHandle. drawHandle returns whichever cached handle fits the id and calls load again at
 * once to refill. The banner listener sends SDK events back into this loader's adLoaded,
 * adFailedToLoad, adClicked and adOpened.
 */
package com.bravonex.ad.loader

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.bravonex.ad.callback.AdmobAdListener
import com.bravonex.ad.callback.BaseAdCallback
import com.bravonex.ad.data.AdScopeOwner
import com.bravonex.ad.data.AdmobBannerDataHandle
import com.bravonex.ad.data.AdmobNativeDataHandle
import com.bravonex.ad.log.AdLog
import com.bravonex.baselib.release.AdIdUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ImageSelectorAdmobAdLoader(context: Context, placementId: String) : NativeBaseAdmobAdLoader<AdScopeOwner>(context, placementId) {


    private var cachedBannerDataHandle: AdmobBannerDataHandle? = null

    private val TAG = "ImageSelectorAdmobAdLoader"

    /**
     * The type check is also false when the field is null, so an empty cache reports false.
     */
    override fun hasAdInCache(): Boolean = if (isBannerType(placementId)) cachedBannerDataHandle is AdmobBannerDataHandle else cachedDataHandle is AdmobNativeDataHandle

    override fun load() {
        // Loads only when both superclass checks allow it; otherwise nothing happens for either ad
        // type.
        if (!shouldSkipAdLoading() && shouldLoadAd()) {
            if (isBannerType(placementId)) {
                CrashlyticsUtils.log("ImageSelectorLoader load ad.")
                AdLog.logDebug(TAG, "load id = $placementId")
                val listener = object : AdmobAdListener<AdScopeOwner>(adCallback as BaseAdCallback<AdScopeOwner>) {
                    override fun onAdLoaded() {
                        this@ImageSelectorAdmobAdLoader.adLoaded(handle, callback)
                    }

                    override fun onAdFailedToLoad(errorCode: Int) {
                        this@ImageSelectorAdmobAdLoader.adFailedToLoad(errorCode, callback)
                    }

                    override fun onAdClicked() {
                        val innerHandle = handle
                        // A click is forwarded only when the listener's handle is an
                        // AdmobNativeDataHandle; any other handle type is ignored.
                        if (innerHandle is AdmobNativeDataHandle) {
                            this@ImageSelectorAdmobAdLoader.adClicked(innerHandle, callback)
                        }
                    }

                    override fun onAdOpened() {
                        val innerHandle = handle
                        if (innerHandle is AdmobNativeDataHandle) {
                            this@ImageSelectorAdmobAdLoader.adOpened(innerHandle, callback)
                        }
                    }
                }
                val dataHandle = AdmobBannerDataHandleFactory.createHandle(listener)
                dataHandle.loadAd(context, placementId)
                // Cached as soon as the request starts, before the ad has loaded, so hasAdInCache
                // is true right after load.
                cachedBannerDataHandle = dataHandle
            } else {
                super.load()
            }
        }
    }

    override fun drawHandle(): AdScopeOwner? {
        // Returns null without starting a new load.
        if (isPayUser) {
            return null
        }

        val dataHandle = if (isBannerType(placementId)) {
            if (cachedBannerDataHandle != null) {
                // Whenever a cached handle exists, adCallback is cleared before the load call
                // below runs.
                adCallback = null
            }
            cachedBannerDataHandle
        } else {
            if (cachedDataHandle != null) {
                adCallback = null
            }
            cachedDataHandle
        }
        // Refills the cache. For banners this replaces cachedBannerDataHandle, but the handle
        // returned is the one read beforehand.
        load()
        return dataHandle
    }

    override fun adLoaded(data: AdScopeOwner?, callback: BaseAdCallback<AdScopeOwner>?) {
        AdLog.logDebug("NativeAdmobAdLoader", "adLoaded")
        CrashlyticsUtils.log("ImageSelectorLoader adLoaded.")
        // Only banner handles are cached and reported here; other data never reaches the callback
        // from this override.
        if (data is AdmobBannerDataHandle) {
            cachedBannerDataHandle = data
            // The callback runs in the handle's own scope on the Dispatchers.Main dispatcher.
            data.scope.launch(Dispatchers.Main) {
                callback?.onAdLoaded(data)
            }
        }
    }

    private fun isBannerType(id: String) : Boolean {
        // For example, a last segment of "BANNER" matches, while any other segment falls back to
        // the native path.
        return AdIdUtils.getLastSegment(id).equals("banner", ignoreCase = true)
    }

    /**
     * Every banner handle is created here, with the listener built in load.
     */
    private class AdmobBannerDataHandleFactory {
        companion object {
            @JvmStatic
            fun createHandle(adListener: AdListener): AdmobBannerDataHandle {
                return AdmobBannerDataHandle(adListener)
            }
        }
    }
}
