/*
 * Events that a rewarded TopOn handle reports. They mirror the AdMob variant, except that a reward
 * carries the ATAdInfo of the ad shown instead of a reward item.
 */
package com.bravonex.ad.callback

import com.anythink.core.api.ATAdInfo
import com.bravonex.ad.data.ToponRewardedDataHandle

interface ToponRewardedCallback {

    fun onAdLoaded(handle: ToponRewardedDataHandle)

    fun onRewarded(handle: ToponRewardedDataHandle, adInfo: ATAdInfo)

    fun onAdFailed(errorCode: Int)

    fun onAdClosed(handle: ToponRewardedDataHandle)

    fun onPlayFailed(errorCode: Int)

    fun onPlayStarted(handle: ToponRewardedDataHandle)
}
