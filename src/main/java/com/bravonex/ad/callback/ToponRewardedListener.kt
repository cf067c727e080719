/*
 * TopOn rewarded video listener that holds a nullable consumer callback and the handle it serves.
 */
package com.bravonex.ad.callback

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.bravonex.ad.data.ToponRewardedDataHandle

open class ToponRewardedListener(val callback: ToponRewardedCallback?) : ATRewardVideoListener {

    /**
     * ToponRewardedDataHandle.loadAd assigns itself here before loading, so this listener knows
     * which handle its events concern.
     */
    var handle: ToponRewardedDataHandle? = null

    /**
     * All overrides are empty, and this class never invokes callback itself.
     */
    override fun onRewardedVideoAdPlayStart(p0: ATAdInfo?) {
    }

    override fun onReward(p0: ATAdInfo?) {
    }

    override fun onRewardedVideoAdFailed(p0: AdError?) {
    }

    override fun onRewardedVideoAdPlayFailed(p0: AdError?, p1: ATAdInfo?) {
    }

    override fun onRewardedVideoAdPlayEnd(p0: ATAdInfo?) {
    }

    override fun onRewardedVideoAdPlayClicked(p0: ATAdInfo?) {
    }

    override fun onRewardedVideoAdClosed(p0: ATAdInfo?) {
    }

    override fun onRewardedVideoAdLoaded() {
    }
}
