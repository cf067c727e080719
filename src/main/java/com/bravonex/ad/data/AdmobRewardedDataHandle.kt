/*
 * Loads one AdMob rewarded ad on the main thread and keeps it as the handle's data. The request is
 * built with a content URL and AdMob network extras. Load results go to the listener supplied at
 * construction, which is first told which handle it serves.
 */
package com.bravonex.ad.data

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.bravonex.ad.callback.AdmobRewardedCallback
import com.bravonex.ad.callback.AdmobRewardedListener
import com.bravonex.baselib.release.GdprCheckUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdmobRewardedDataHandle(private val loadCallback: AdmobRewardedListener) :
    AdDataHandle<RewardedAd, AdmobRewardedCallback>() {

    fun loadAd(context: Context, placementId: String) {
        scope.launch(Dispatchers.Main) {
            val extras = Bundle()
            // request non-personalized ads
            if (!GdprCheckUtils.isConsentRequired()) {
                extras.putString("npa", "1")
            }
            // Set before the load starts, so any result the listener receives can refer back to
            // this handle.
            loadCallback.handle = this@AdmobRewardedDataHandle
            RewardedAd(context, placementId).apply {
                loadAd(
                        AdRequest.Builder()
                            .setContentUrl("http://dl.photoapp.example/static/res/86/6f/PG_Android.txt")
                            .addNetworkExtrasBundle(
                                AdMobAdapter::class.java,
                                extras
                            ).build(),
                    loadCallback
                )
                // Stored only after loadAd has been called, and each call replaces any ad held
                // from an earlier load.
                this@AdmobRewardedDataHandle.data = this
            }
        }
    }
}
