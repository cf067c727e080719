package com.bravonex.ad.loader

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitialListener
import com.bravonex.ad.callback.AdCallback
import com.bravonex.ad.callback.BaseAdCallback
import com.bravonex.ad.callback.ToponInterstitialListener
import com.bravonex.ad.data.ToponInterstitialDataHandle
import com.bravonex.ad.log.AdLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class ToponInterstitialAdLoader(context: Context, placementId: String) :
    AdmobAdBaseLoader<ToponInterstitialDataHandle, BaseAdCallback<ToponInterstitialDataHandle>>(context, placementId) {

    companion object {
        const val TAG = "ToponInterstitialAdLoader"
    }

    override fun load() {
        // shouldSkipAdLoading() returns true on every path, so load() always returns here and the
        // code below never runs.
        if (shouldSkipAdLoading()) {
            return
        }

        if (shouldLoadAd()) {
            CrashlyticsUtils.log("ToponInterstitialAdLoader load ad.")
            AdLog.logDebug(TAG, "load")

            val adListener = object : ToponInterstitialListener<ToponInterstitialDataHandle>(adCallback) {
                override fun onInterstitialAdLoaded() {
                    adLoaded(handle, callback)
                }

                override fun onInterstitialAdLoadFail(error: AdError?) {
                    // -10241024 is reported when the error or its code is null.
                    val errorCode = error?.code?.toIntOrNull() ?: -10241024
                    adFailedToLoad(errorCode, callback)
                }

                override fun onInterstitialAdShow(adInfo: ATAdInfo?) {
                    // The handle's second callback hears the show as onAdLoaded(handle).
                    handle?.let { it.callback?.onAdLoaded(it) }
                }

                override fun onInterstitialAdClicked(adInfo: ATAdInfo?) {
                    // A click is reported to the callback as onAdShown, through adClicked().
                    handle?.let { adClicked(it, callback) }
                }

                override fun onInterstitialAdClose(adInfo: ATAdInfo?) {
                    handle?.let { it.callback?.onAdClosed(it) }
                }

            }.apply {
                // The handle keeps this listener, so the load results come back to this loader.
                val toponHandle = ToponInterstitialDataHandleFactory.createHandle(this)
                toponHandle.loadAd(context, placementId)
                handle = toponHandle
            }
        }
    }

    override fun drawHandle(): ToponInterstitialDataHandle? {
        if (isPayUser) {
            return null
        }

        // When a cached handle exists, the pending callback is dropped before reloading, so the
        // new load does not report to it.
        if (super.getCachedDataHandle() != null) {
            adCallback = null
        }

        // The cached handle is read before load() runs, so the caller gets the ad that was cached,
        // not the one being loaded.
        val handle = super.getCachedDataHandle()
        load()
        return handle
    }

    override fun peekHandle(): ToponInterstitialDataHandle? {
        if (isPayUser) {
            return null
        }
        return super.getCachedDataHandle()
    }

    protected fun shouldSkipAdLoading(): Boolean {
        // activityContext is computed but never read.
        val activityContext = context is Activity

        if (isPayUser) {
            // The codes -100 (pay user), -102 (no network) and -103 (new-user period) are reported
            // to the callback as failures.
            adFailedToLoad(-100, adCallback)
            return true
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            adFailedToLoad(-102, adCallback)
            return true
        }

        if (isInNewUserAvoidTimePeriod) {
            adFailedToLoad(-103, adCallback)
            return true
        }

        return true
    }

    protected open fun adLoaded(
        data: ToponInterstitialDataHandle?,
        callback: BaseAdCallback<ToponInterstitialDataHandle>?,
    ) {
        AdLog.logDebug(TAG, "adLoaded")
        CrashlyticsUtils.log("ToponInterstitialAdLoader adLoaded.")

        // Cached before the callback runs, so peekHandle() already sees it.
        setCachedDataHandle(data)

        // If the handle or its scope is null, the callback is never told about the load.
        data?.scope?.let {
            it.launch(Dispatchers.Main) {
                callback?.onAdLoaded(data)
            }
        }
    }

    protected open fun adFailedToLoad(
        errorCode: Int,
        callback: BaseAdCallback<ToponInterstitialDataHandle>?,
    ) {
        AdLog.logDebug(TAG, "adFailedToLoad: $errorCode")
        CrashlyticsUtils.log("ToponInterstitialAdLoader adFailedToLoad: $errorCode")

        // GlobalScope is used because a failed load may have no handle scope to launch in.
        GlobalScope.let {
            it.launch(Dispatchers.Main) {
                callback?.onAdFailed(errorCode)
            }
        }
    }

    protected open fun adClicked(
        data: ToponInterstitialDataHandle,
        callback: BaseAdCallback<ToponInterstitialDataHandle>?,
    ) {
        data.scope.launch(Dispatchers.Main) {
            callback?.onAdShown(data)
        }
    }

    protected fun shouldLoadAd(): Boolean {
        return true
    }

    private class ToponInterstitialDataHandleFactory {
        companion object {
            @JvmStatic
            fun createHandle(
                adListener: ATInterstitialListener,
            ) = ToponInterstitialDataHandle(adListener)
        }
    }

}
