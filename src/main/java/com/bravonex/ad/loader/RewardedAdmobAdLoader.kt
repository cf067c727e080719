package com.bravonex.ad.loader

import android.content.Context
import com.google.android.gms.ads.rewarded.RewardItem
import com.bravonex.ad.callback.AdmobRewardedCallback
import com.bravonex.ad.callback.AdmobRewardedListener
import com.bravonex.ad.data.AdmobRewardedDataHandle
import com.bravonex.ad.log.AdLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Loads one rewarded ad per call and keeps the loaded handle in cachedDataHandle until it is drawn
 * or destroyed.
 */
class RewardedAdmobAdLoader(context: Context, placementId: String) :
    AdmobAdBaseLoader<AdmobRewardedDataHandle, AdmobRewardedCallback?>(context, placementId) {

    companion object {
        const val TAG = "RewardedAdmobAdLoader"
    }

    override fun load() {
        if (shouldSkipAdLoading()) {
            return
        }

        if (shouldLoadAd()) {
            CrashlyticsUtils.log("RewardedeAdmobAdLoader load ad. placement id = ${placementId}")
            AdLog.logDebug(TAG, "load")
            // The listener takes adCallback now, so the callback that asked for this load is the
            // one it notifies, even after adCallback is cleared below.
            val listener = object : AdmobRewardedListener(adCallback) {

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    // Results that arrive with no handle are dropped, and the caller gets no
                    // callback.
                    handle?.let {
                        this@RewardedAdmobAdLoader.onRewardedAdFailedToLoad(
                            errorCode,
                            callback
                        )
                    }
                }

                override fun onRewardedAdLoaded() {
                    handle?.let {
                        // The handle is cached before the callback runs, so peekHandle inside
                        // onAdLoaded already returns it.
                        cachedDataHandle = it
                        this@RewardedAdmobAdLoader.onRewardedAdLoaded(it, callback)
                    }
                }
            }

            // Later results go only to the listener's captured callback, not to whatever is
            // assigned to adCallback next.
            adCallback = null
            AdmobRewardedDataHandleFactory.createHandle(listener)
                .loadAd(context, placementId)
        }
    }

    protected open fun shouldLoadAd() = true

    protected fun shouldSkipAdLoading(): Boolean {
        if (isPayUser) {
            // Reported codes: -100 paying user, -102 no network, -103 new-user quiet period.
            onRewardedAdFailedToLoad(-100, adCallback)
            return true
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            onRewardedAdFailedToLoad(-102, adCallback)
            return true
        }

        if (isInNewUserAvoidTimePeriod) {
            onRewardedAdFailedToLoad(-103, adCallback)
        }

        return true
    }

    override fun drawHandle(): AdmobRewardedDataHandle? {
        if (isPayUser) {
            return null
        }

        // A cached ad is being handed out, so the callback is cleared and the reload below cannot
        // notify the previous consumer.
        if (cachedDataHandle != null) {
            adCallback = null
        }
        // The old handle is taken before load() runs, because a load may replace cachedDataHandle.
        val ret = cachedDataHandle
        load()
        return ret
    }

    override fun peekHandle(): AdmobRewardedDataHandle? {
        if (isPayUser) {
            return null
        }
        return cachedDataHandle
    }

    /**
     * Clears the callback first, so cancelling the cached handle cannot call back into a released
     * consumer.
     */
    fun destroy() {
        adCallback = null
        cachedDataHandle?.cancel()
        cachedDataHandle = null
    }

    protected open fun onRewardedAdLoaded(
        data: AdmobRewardedDataHandle,
        callback: AdmobRewardedCallback?
    ) {
        callback?.onAdLoaded(data)
    }

    protected open fun onRewardedAdFailedToLoad(
        errorCode: Int,
        callback: AdmobRewardedCallback?
    ) {
        callback?.onAdFailed(errorCode)
    }

    protected open fun onUserEarnedReward(
        data: AdmobRewardedDataHandle?,
        item: RewardItem,
        adCallback: AdmobRewardedCallback?
    ) {
        AdLog.logDebug(TAG, "onUserEarnedReward")
        CrashlyticsUtils.log("RewardedAmobAdLoader onUserEarnedReward.")
        // Runs on the main thread in the handle's own scope. With no handle, the reward callback
        // is never fired.
        data?.scope?.launch(Dispatchers.Main) {
            adCallback?.onRewarded(data, item)
        }
    }

    protected open fun onRewardedAdFailedToShow(errorCode: Int, adCallback: AdmobRewardedCallback?) {
        AdLog.logDebug(TAG, "onRewardedAdFailedToShow: ${errorCode}. id = ${placementId}")
        CrashlyticsUtils.log("RewardedAdmobAdLoader onRewardedAdFailedToShow: ${errorCode} id = ${placementId}")

        // There is no handle scope here, so GlobalScope is used to get onto the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            adCallback?.onPlayFailed(errorCode)
        }
    }

    protected open fun onRewardedAdClosed(
        data: AdmobRewardedDataHandle?,
        adCallback: AdmobRewardedCallback?
    ) {
        data?.scope?.launch(Dispatchers.Main) {
            adCallback?.onAdClosed(data)
        }
    }

    protected open fun onRewardedAdOpened(
        data: AdmobRewardedDataHandle?,
        adCallback: AdmobRewardedCallback?
    ) {
        data?.scope?.launch(Dispatchers.Main) {
            adCallback?.onPlayStarted(data)
        }
    }

    private class AdmobRewardedDataHandleFactory {
        companion object {
            @JvmStatic
            fun createHandle(loadCallback: AdmobRewardedListener): AdmobRewardedDataHandle {
                return AdmobRewardedDataHandle(loadCallback)
            }
        }
    }
}
