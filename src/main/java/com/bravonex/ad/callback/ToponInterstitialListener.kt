/*
 * TopOn interstitial listener that stores a callback and, in handle, the ad it belongs to.
 */
package com.bravonex.ad.callback

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitialListener
import com.bravonex.ad.data.AdScopeOwner

open class ToponInterstitialListener<T: AdScopeOwner>(val callback: BaseAdCallback<T>) : ATInterstitialListener {

    var handle: T? = null

    /**
     * Every override below has an empty body, so callback only receives events if a subclass
     * overrides these methods.
     */
    override fun onInterstitialAdVideoStart(p0: ATAdInfo?) {
    }

    override fun onInterstitialAdVideoError(p0: AdError?) {
    }

    override fun onInterstitialAdVideoEnd(p0: ATAdInfo?) {
    }

    override fun onInterstitialAdClose(p0: ATAdInfo?) {
    }

    override fun onInterstitialAdShow(p0: ATAdInfo?) {
    }

    override fun onInterstitialAdClicked(p0: ATAdInfo?) {
    }

    override fun onInterstitialAdLoadFail(p0: AdError?) {
    }

    override fun onInterstitialAdLoaded() {
    }
}
