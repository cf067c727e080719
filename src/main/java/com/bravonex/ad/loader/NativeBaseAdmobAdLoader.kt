package com.bravonex.ad.loader

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.bravonex.ad.callback.AdmobAdListener
import com.bravonex.ad.callback.BaseAdCallback
import com.bravonex.ad.data.AdScopeOwner
import com.bravonex.ad.data.AdmobNativeDataHandle
import com.bravonex.ad.log.AdLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Native ad loader that keeps one cached handle per placement. drawHandle hands it out, peekHandle
 * only reads it.
 */
open class NativeBaseAdmobAdLoader<HANDLE_TYPE : AdScopeOwner>(
    context: Context,
    placementId: String
) : AdmobAdBaseLoader<HANDLE_TYPE, BaseAdCallback<HANDLE_TYPE>>(context, placementId) {

    override fun load() {

        if (shouldSkipAdLoading()) {
            return
        }
        if (shouldLoadAd()) {
            CrashlyticsUtils.log("NativeAdLoader load ad.")
            AdLog.logDebug(TAG, "load")
            val adListener: AdmobAdListener<HANDLE_TYPE> = object : AdmobAdListener<HANDLE_TYPE>(adCallback) {
                override fun onAdFailedToLoad(errorCode: Int) {
                    adFailedToLoad(errorCode, callback)
                }

                override fun onAdClicked() {
                    (handle as? AdmobNativeDataHandle)?.onAdClick?.invoke()
                    handle?.let { adClicked(it, callback) }
                }

                override fun onAdOpened() {
                    handle?.let { adOpened(it, callback) }
                }
            }

            // Caches the loaded handle and binds it to adListener, so click and open events have a
            // handle to report against.
            val loadListener: (AdmobNativeDataHandle) -> Unit = loadListenerLambda@ {
                if (it is AdScopeOwner) {
                    @Suppress("UNCHECKED_CAST")
                    cachedDataHandle = it as HANDLE_TYPE
                    adListener.handle = it
                    adLoaded(it, adListener.callback)
                }

            }
            // adListener already took the callback when it was built, so results of this request
            // still reach that callback after the field is cleared.
            adCallback = null
            val handle: AdmobNativeDataHandle =
                AdmobNativeDataHandleFactory.createHandle(loadListener, adListener)
            handle.loadAd(context, placementId)
        }
    }

    private class AdmobNativeDataHandleFactory {
        companion object {
            @JvmStatic
            fun createHandle(
                loadListener: (AdmobNativeDataHandle) -> Unit,
                adListener: AdListener
            ): AdmobNativeDataHandle {
                return AdmobNativeDataHandle(loadListener, adListener)
            }
        }
    }

    /**
     * Reports why loading is skipped through the failure path: -100 for a paying user, -102 for no
     * network, -103 during the new-user period.
     */
    protected fun shouldSkipAdLoading(): Boolean {
        if (isPayUser) {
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

    /**
     * Returns whatever is cached now, which may be null, and starts a new load for the next
     * caller.
     */
    override fun drawHandle(): HANDLE_TYPE? {

        if (isPayUser) {
            return null
        }
        // Clearing the callback stops the reload below from reporting to the caller who set it.
        if (cachedDataHandle != null) {
            adCallback = null
        }
        val handle = cachedDataHandle
        load()
        return handle
    }

    override fun peekHandle(): HANDLE_TYPE? {

        if (isPayUser) {
            return null
        }
        return cachedDataHandle
    }

    protected open fun adLoaded(data: AdScopeOwner?, callback: BaseAdCallback<HANDLE_TYPE>?) {
        AdLog.logDebug(NativeBaseAdmobAdLoader.TAG, "adLoaded")
        CrashlyticsUtils.log("AdmobNativeAdLoader adLoaded.")
        if (data == null) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        cachedDataHandle = data as HANDLE_TYPE

        // Runs on the main thread inside the handle's own scope, so nothing is delivered once that
        // scope is cancelled.
        data.scope.launch(Dispatchers.Main) { callback?.onAdLoaded(data as HANDLE_TYPE) }
    }

    protected fun shouldLoadAd(): Boolean {
        return true
    }

    protected open fun adFailedToLoad(errorCode: Int, callback: BaseAdCallback<HANDLE_TYPE>?) {
        AdLog.logDebug(NativeBaseAdmobAdLoader.TAG, "adFailedToLoad: " + errorCode + ". id = " + placementId)
        CrashlyticsUtils.log("AdmobNativeAdLoader adFailedToLoad: $errorCode id = $placementId")
        // There is no handle on failure, so there is no handle scope to use and GlobalScope is
        // used instead.
        GlobalScope.launch(Dispatchers.Main) { callback?.onAdFailed(errorCode) }
    }

    /**
     * Re-runs the load listener before notifying, which caches this handle again.
     */
    protected open fun adClicked(data: AdScopeOwner, callback: BaseAdCallback<HANDLE_TYPE>?) {
        data.scope.launch(Dispatchers.Main) {
            if (data is AdmobNativeDataHandle) {
                data.loadListener?.invoke(data)
            }
            callback?.onAdShown(data as HANDLE_TYPE)
        }
    }

    /**
     * As with clicks, the handle is cached again before the callback is told.
     */
    protected open fun adOpened(data: AdScopeOwner, callback: BaseAdCallback<HANDLE_TYPE>?) {
        data.scope.launch(Dispatchers.Main) {
            if (data is AdmobNativeDataHandle) {
                data.loadListener?.invoke(data)
            }
            callback?.onAdClosed(data as HANDLE_TYPE)
        }
    }

    companion object {
        const val TAG = "NativeAdmobAdLoader"
    }
}
