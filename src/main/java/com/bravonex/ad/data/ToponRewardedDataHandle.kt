/*
 * Loads and shows one TopOn rewarded video. loadAd sets up the ad with the construction-time
 * listener, which is told this handle first. Once the ad is ready, showAd swaps in a listener that
 * forwards load, play, reward, close and failure events to the handle's callback. From then on the
 * construction-time listener receives nothing from this ad.
 */
package com.bravonex.ad.data

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.bravonex.ad.callback.ToponRewardedCallback
import com.bravonex.ad.callback.ToponRewardedListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToponRewardedDataHandle(private val loadCallback: ToponRewardedListener) : AdDataHandle<ATRewardVideoAd, ToponRewardedCallback>() {

    fun loadAd(context: Context, placementId: String) {
        scope.launch(Dispatchers.Main) {
            // Assigned before load so that the listener's events can be tied to this handle.
            loadCallback.handle = this@ToponRewardedDataHandle
            val rewardVideoAd = ATRewardVideoAd(context, placementId)
            rewardVideoAd.setAdListener(loadCallback)
            rewardVideoAd.load()
            this@ToponRewardedDataHandle.data = rewardVideoAd
        }
    }

    fun showAd(activity: Activity) {
        // If the ad is not ready, the show request is turned into a load, and nothing is displayed
        // on this call.
        if (data?.isAdReady == true) {
            // forward the ad events to the handle's callback while showing
            data?.setAdListener(object : ATRewardVideoListener {

                override fun onRewardedVideoAdPlayClicked(p0: ATAdInfo?) {
                }

                override fun onRewardedVideoAdPlayEnd(p0: ATAdInfo?) {
                }

                override fun onRewardedVideoAdPlayStart(p0: ATAdInfo?) {
                    callback?.onPlayStarted(this@ToponRewardedDataHandle)
                }

                override fun onRewardedVideoAdLoaded() {
                    callback?.onAdLoaded(this@ToponRewardedDataHandle)
                }

                override fun onRewardedVideoAdPlayFailed(p0: AdError?, p1: ATAdInfo?) {
                    // A null error, or an error without a code, means onPlayFailed is not called.
                    p0?.code?.let {
                        callback?.onPlayFailed(it.toInt())
                    }
                }

                override fun onReward(p0: ATAdInfo?) {
                    // A reward that arrives with null ad info is dropped, because the callback
                    // needs a non-null ATAdInfo.
                    p0?.let { callback?.onRewarded(this@ToponRewardedDataHandle, it) }
                }

                override fun onRewardedVideoAdClosed(p0: ATAdInfo?) {
                    callback?.onAdClosed(this@ToponRewardedDataHandle)
                }

                override fun onRewardedVideoAdFailed(p0: AdError?) {
                    // As with play failures, a null error or code skips onAdFailed.
                    p0?.code?.let {
                        callback?.onAdFailed(it.toInt())
                    }
                }
            })
            data?.show(activity)
        } else {
            // Reloads with whatever listener is currently set: the construction-time one, or the
            // forwarding one if this ad was shown before. Does nothing if loadAd never ran.
            data?.load()
        }
    }
}
