/*
 * Wraps one TopOn interstitial. loadAd builds and loads it on the main thread, and showAd displays
 * whatever was last created. Ad events go to the listener passed in at construction. The nested
 * callback interface only types the handle's callback slot, and no method here calls it.
 */
package com.bravonex.ad.data

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.bravonex.baselib.common.AppVersion
import com.bravonex.baselib.common.TheApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToponInterstitialDataHandle(private val adListener: ATInterstitialListener) : AdDataHandle<ATInterstitial, ToponInterstitialDataHandle.ToponInterstitialCallback>() {

    fun loadAd(context: Context, placementId: String) {
        scope.launch(Dispatchers.Main) {
            // Every call creates a new ATInterstitial, dropping the one previously held in data.
            data = ATInterstitial(context, placementId)
            data?.setAdListener(adListener)
            // pass the screen width to the ad networks
            data?.setLocalExtra(
                mapOf(
                    "key_width" to Resources.getSystem().displayMetrics.widthPixels
                )
            )
            data?.load()
        }
    }

    /**
     * Does nothing when loadAd has never run, because data is then null.
     */
    fun showAd(activity: Activity) {
        data?.show(activity)
        // Debug builds only: the toast names the class of the held ad object.
        if (AppVersion.isDebug()) {
            Toast.makeText(TheApplication.getAppContext(), "ad loaded by ${data?.javaClass?.name}", Toast.LENGTH_LONG).show()
        }
    }

    interface ToponInterstitialCallback {

        fun onAdLoaded(handle: ToponInterstitialDataHandle)

        fun onAdClosed(handle: ToponInterstitialDataHandle)
    }
}
