/*
 * Builds and loads an AdMob interstitial in the handle's scope. It stores the ad as data before
 * the request, so the ad is already in place when the AdListener hears back. An Error thrown while
 * loading is reported to that same listener as a failure with code 0. cancel is inherited and only
 * stops the scope.
 */
package com.bravonex.ad.data

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.bravonex.baselib.release.GdprCheckUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdmobInterstitialDataHandle(private val adListener: AdListener) :
        AdDataHandle<InterstitialAd, Any>() {
    
    var listener: InterstitialListener? = null
        private set
    
    fun loadAd(context: Context, placementId: String) {
        scope.launch(Dispatchers.Main) {
            val interstitialAd = InterstitialAd(context)
            interstitialAd.adUnitId = placementId
            interstitialAd.adListener = adListener
            data = interstitialAd
            
            val bundle = Bundle()
            if (!GdprCheckUtils.isConsentRequired()) {
                bundle.putString("npa", "1")
            }
            // The same consent rule as the banner applies: npa is "1" only when consent is not
            // required.
            val adRequest = AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java, bundle).build()
            
            try {
                data?.loadAd(adRequest)
            } catch (error: Error) {
                // A thrown Error goes through the listener's failure path, so thrown and reported
                // failures reach callers the same way.
                adListener.onAdFailedToLoad(0)
            }
        }
        
    }
    
    /**
     * Each callback receives the handle itself, so one listener can tell several handles apart.
     */
    interface InterstitialListener {
        fun onAdClosed(handle: AdmobInterstitialDataHandle)
        fun onAdLoaded(handle: AdmobInterstitialDataHandle)
        fun onAdFailedToLoad2(handle: AdmobInterstitialDataHandle)
    }
}
