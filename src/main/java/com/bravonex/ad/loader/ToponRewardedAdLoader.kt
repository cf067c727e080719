package com.bravonex.ad.loader

import android.content.Context
import com.anythink.core.api.AdError
import com.bravonex.ad.callback.ToponRewardedCallback
import com.bravonex.ad.callback.ToponRewardedListener
import com.bravonex.ad.data.ToponRewardedDataHandle
import com.bravonex.ad.log.AdLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.util.CrashlyticsUtils

/**
 * Loads rewarded ads and keeps the last loaded handle in cachedDataHandle until it is drawn or the
 * loader is destroyed.
 */
class ToponRewardedAdLoader(context: Context, placementId: String) :
    AdmobAdBaseLoader<ToponRewardedDataHandle, ToponRewardedCallback>(
        context, placementId
    ) {
    companion object {
        const val TAG = "ToponRewardedAdLoader"
    }

    private var isLoading = false

    override fun isLoading(): Boolean = isLoading

    override fun load() {
        // Pay users, no network and the new-user period each end the load here and report -100,
        // -102 or -103 to adCallback.
        if (shouldSkipAdLoading()) {
            return
        }
        if (shouldLoadAd()) {
            CrashlyticsUtils.log("ToponRewardAdLoader load ad. placement id = $placementId")
            AdLog.logDebug(TAG, "load")
            // The listener captures adCallback as it is at this moment, before the field is
            // cleared below.
            val handleListener = object : ToponRewardedListener(adCallback) {

                override fun onRewardedVideoAdLoaded() {
                    // Clearing the flag before the null check keeps isLoading from sticking at
                    // true when no handle is attached.
                    isLoading = false
                    handle?.let {
                        cachedDataHandle = it
                        onRewardedAdLoaded(it, callback)
                    }
                }

                override fun onRewardedVideoAdFailed(adError: AdError?) {
                    isLoading = false
                    // -12344321 is reported when the SDK gives no error code
                    val errorCode = adError?.code?.toIntOrNull() ?: -12344321
                    // A failure is only reported while the listener still has a handle.
                    if (handle != null) {
                        onRewardedAdFailedToLoad(errorCode, callback)
                    }
                }
            }
            // Later draws or loads must not reach the callback that was captured by this request.
            adCallback = null
            isLoading = true
            ToponRewardedDataHandleFactory.createHandle(handleListener)
                .loadAd(context, placementId)
        }
    }

    override fun drawHandle(): ToponRewardedDataHandle? {
        if (isPayUser()) return null
        // Once a cached handle is handed out, the old callback is dropped so the refill started by
        // load() does not report to it.
        if (cachedDataHandle != null) adCallback = null
        val handle = cachedDataHandle
        // Starts loading the next ad right away; the handle returned is the one cached before this
        // call, which can be null.
        load()
        return handle
    }

    /**
     * Unlike drawHandle, this neither clears the cache nor starts a load.
     */
    override fun peekHandle(): ToponRewardedDataHandle? {
        if (isPayUser()) return null
        return cachedDataHandle
    }

    /**
     * Cancels the cached ad and drops the callback so no later result is delivered.
     */
    fun destroy() {
        adCallback = null
        cachedDataHandle?.cancel()
        cachedDataHandle = null
    }

    private fun shouldSkipAdLoading(): Boolean {
        if (isPayUser()) {
            onRewardedAdFailedToLoad(-100, adCallback)
            return true
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            onRewardedAdFailedToLoad(-102, adCallback)
            return true
        }

        if (isInNewUserAvoidTimePeriod()) {
            onRewardedAdFailedToLoad(-103, adCallback)
            return true
        }
        return false
    }

    private fun shouldLoadAd(): Boolean {
        return true
    }

    private fun onRewardedAdLoaded(
        handle: ToponRewardedDataHandle,
        callback: ToponRewardedCallback?
    ) {
        // Notify the callback of successful ad loading.
        callback?.onAdLoaded(handle)
    }

    private fun onRewardedAdFailedToLoad(
        errorCode: Int,
        callback: ToponRewardedCallback?
    ) {
        // Notify the callback of ad loading failure.
        callback?.onAdFailed(errorCode)
    }

    private class ToponRewardedDataHandleFactory {
        companion object {
            @JvmStatic
            fun createHandle(loadCallback: ToponRewardedListener): ToponRewardedDataHandle {
                return ToponRewardedDataHandle(loadCallback)
            }
        }
    }
}
