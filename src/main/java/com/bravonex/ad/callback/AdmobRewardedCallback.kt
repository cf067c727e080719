/*
 * Events that a rewarded AdMob handle reports. Load, reward, close and play start pass the handle,
 * while load and play failures pass only an integer code.
 */
package com.bravonex.ad.callback

import com.google.android.gms.ads.rewarded.RewardItem
import com.bravonex.ad.data.AdmobRewardedDataHandle

interface AdmobRewardedCallback {

    fun onAdLoaded(handle: AdmobRewardedDataHandle)

    fun onRewarded(handle: AdmobRewardedDataHandle, rewardItem: RewardItem)

    fun onAdFailed(errorCode: Int)

    fun onAdClosed(handle: AdmobRewardedDataHandle)

    fun onPlayFailed(errorCode: Int)

    fun onPlayStarted(handle: AdmobRewardedDataHandle)
}
