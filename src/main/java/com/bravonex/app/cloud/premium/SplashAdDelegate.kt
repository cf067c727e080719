/*
 * Drives a splash ad inside an inflated layout and forwards its events to a SplashAdListener.
 * loadAd builds the ATSplashAd with this object as its listener; onAdLoaded then records the show
 * and displays the ad on the main thread. Failures reach the caller as a "code: description"
 * string, and clicks and dismissals are both reported as closed.
 */
package com.bravonex.app.cloud.premium

import android.app.Activity
import android.view.View
import androidx.databinding.DataBindingUtil
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdListener
import com.anythink.network.toutiao.TTATRequestInfo
import com.bravonex.ad.config.AdConfig
import com.bravonex.ad.splash.SplashAdDisplayLogic
import com.bravonex.app.databinding.SplashAdBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashAdDelegate (private val activity: Activity, private val inflatedView:View, private val callback: SplashAdContracts.SplashAdListener): ATSplashAdListener
{
    // Bound lazily on first use; if binding yields null, loadAd and showAd do nothing through the
    // safe calls.
    private val binding by lazy { DataBindingUtil.bind<SplashAdBinding>(inflatedView) }
    private val adLayout by lazy { binding?.adLayout  }
    private var adType = SplashAdDisplayLogic.getPopLimit()
    private var splashAd:ATSplashAd?
    private var isAdHidden = false

    init {
        splashAd = null
    }

    companion object {
        /**
         * The config value is in seconds, e.g. 5 becomes 5000 ms; it is computed once and shared
         * by all instances.
         */
        private val timeoutMs = AdConfig.getRequestTimeout() * 1000
    }

    fun loadAd(){
        when(adType) {
            // Only these ad types are served through this splash delegate
            2, 4, 6 -> {
                binding?.adContainer?.let { adContainer ->
                    val splashPlaceID: String =  ""
                    val layoutParams = adContainer.layoutParams
                    val ext = ""

                    val requestInfo = TTATRequestInfo(splashPlaceID, ext, true)
                    requestInfo.setAdSourceId("")
                    splashAd = ATSplashAd(adContainer.context, "", requestInfo, this, timeoutMs)
                    splashAd?.let {
                        // Hands the container's layout width and height to the SDK; these can be
                        // the MATCH_PARENT or WRAP_CONTENT constants rather than pixels.
                        it.setLocalExtra(mapOf("key_width" to layoutParams.width, "key_height" to layoutParams.height))
                        // A ready ad shows at once; otherwise loadAd fetches one and onAdLoaded
                        // shows it.
                        if (it.isAdReady()) {
                            it.show(activity, adContainer)
                        } else {
                            it.loadAd()
                        }
                    }
                    ATSplashAd.checkSplashDefaultConfigList(adContainer.context, splashPlaceID, null)
                }
            }
        }
    }

    fun hideAd() {
        isAdHidden = true
        adLayout?.visibility = View.GONE
    }

    private fun showAd() {
        // Posts to the main thread because it changes views and runs from an SDK callback.
        GlobalScope.launch(Dispatchers.Main) {
            binding?.adContainer?.let { adContainer ->
                adLayout?.visibility = View.VISIBLE
                splashAd?.show(activity, adContainer)
            }
        }
    }

    override fun onAdLoaded() {
        SplashAdDisplayLogic.recordShow()
        showAd()
    }

    override fun onNoAdError(adError: AdError?) {
        // A null error yields "-1: ".
        callback.onAdFailed((adError?.code ?: -1).toString() + ": " + (adError?.desc ?: ""))
    }

    override fun onAdShow(adInfo: ATAdInfo?) {
        callback.onAdShown()
    }

    override fun onAdClick(adInfo: ATAdInfo?) {
        // Clicks are reported as closed, the same as a dismissal.
        callback.onAdClosed()
    }

    override fun onAdDismiss(adInfo: ATAdInfo?) {
        callback.onAdClosed()
    }
}
