/*
 * Loads one AdMob banner view inside the handle's main-thread scope and keeps it as data so cancel
 * can destroy it. Load events go to the caller's AdListener. When that listener is an
 * AdmobAdListener, its handle is pointed back at this object.
 */
package com.bravonex.ad.data

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.bravonex.ad.callback.AdmobAdListener
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdmobBannerDataHandle(private val adListener: AdListener) :
    AdDataHandle<AdView, Any>() {

    /**
     * Cancels the scope first so a load that has not started never runs, then destroys the stored
     * view, if any.
     */
    override fun cancel() {
        super.cancel()
        data?.destroy()
    }

    fun loadAd(context: Context, placementId: String) {
        scope.launch(Dispatchers.Main) {
            val bundle = Bundle()
            // The extras bundle carries npa set to "1" only when GdprCheckUtils reports that
            // consent is not required; otherwise it goes out empty.
            if (!GdprCheckUtils.isConsentRequired()) {
                bundle.putString("npa", "1")
            }
            val builder = AdRequest.Builder()
            builder.setContentUrl("http://dl.content.example/static/res/86/6f/PG_Android.txt")
            val adView = AdView(context)
            adView.adUnitId = placementId
            adView.adSize = AdSize.BANNER
            adView.adListener = adListener
            // The cast is unchecked. A listener of any other type is left as is, and no handle is
            // set on it.
            @Suppress("UNCHECKED_CAST")
            (adView.adListener as? AdmobAdListener<AdScopeOwner>)?.handle = this@AdmobBannerDataHandle
            // Only Error subclasses are caught and logged. The view is stored below whether or not
            // loadAd threw one.
            try {
                adView.loadAd(
                    builder.addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        bundle
                    ).build()
                )
            } catch (error: Error) {
                CrashlyticsUtils.logException(error)
            }
            data = adView
        }

    }


}
