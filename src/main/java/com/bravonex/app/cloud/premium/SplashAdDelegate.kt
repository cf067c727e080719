package com.bravonex.app.cloud.premium

import android.app.Activity
import android.view.View
import androidx.databinding.DataBindingUtil
import com.anythink.c.b.a_2
import com.anythink.c.b.b_2
import com.anythink.core.b.m
import com.anythink.network.toutiao.TTATRequestInfo
import com.bravonex.ad.config.AdConfig
import com.bravonex.ad.splash.SplashAdDisplayLogic
import com.bravonex.app.databinding.SplashAdBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashAdDelegate (private val activity: Activity, private val inflatedView:View, private val callback: SplashAdContracts.SplashAdListener): b_2
{
    private val binding by lazy { DataBindingUtil.bind<SplashAdBinding>(inflatedView) }
    private val adLayout by lazy { binding?.adLayout  }
    private var adType = SplashAdDisplayLogic.getPopLimit()
    private var splashAd:a_2?
    private var isAdHidden = false

    init {
        splashAd = null
    }

    companion object {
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
                    splashAd = a_2(adContainer.context, "", requestInfo, this, timeoutMs)
                    splashAd?.let {
                        it.a(mapOf("key_width" to layoutParams.width, "key_height" to layoutParams.height))
                        if (it.b()) {
                            it.a(activity, adContainer)
                        } else {
                            it.a()
                        }
                    }
                    a_2.a(adContainer.context, splashPlaceID, null)
                }
            }
        }
    }

    fun hideAd() {
        isAdHidden = true
        adLayout?.visibility = View.GONE
    }

    private fun showAd() {
        GlobalScope.launch(Dispatchers.Main) {
            binding?.adContainer?.let { adContainer ->
                adLayout?.visibility = View.VISIBLE
                splashAd?.a(activity, adContainer)
            }
        }
    }

    override fun a() {
        SplashAdDisplayLogic.recordShow()
        showAd()
    }

    override fun a(adError: m?) {
        callback.onAdFailed((adError?.a() ?: -1).toString() + ": " + (adError?.b() ?: ""))
    }

    override fun a(adInfo: com.anythink.core.b.a_2?) {
        callback.onAdShown()
    }

    override fun b(adInfo: com.anythink.core.b.a_2?) {
        callback.onAdClosed()
    }

    override fun c(adInfo: com.anythink.core.b.a_2?) {
        callback.onAdClosed()
    }
}
