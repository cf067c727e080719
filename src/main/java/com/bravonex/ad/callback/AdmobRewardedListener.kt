/*
 * Rewarded AdMob load callback that holds a nullable consumer callback and the handle whose load
 * it reports.
 */
package com.bravonex.ad.callback

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.bravonex.ad.data.AdmobRewardedDataHandle

open class AdmobRewardedListener(val callback: AdmobRewardedCallback?) : RewardedAdLoadCallback() {

    var handle: AdmobRewardedDataHandle? = null
}
