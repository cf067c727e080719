/*
 * Loads a TopOn native ad for a placement through the AnyThink SDK and hands the loaded ATNative
 * out once. The load method builds the ATNative on the main thread with a listener, sets request
 * extras and calls makeAdRequest. On success the listener stores the ad in sourceAd, and
 * getSourceAd later takes it. Either callback clears isLoading and notifies the one-shot
 * adLoadListener.
 */
package com.bravonex.ad.loader

import android.app.Activity
import android.content.res.Resources
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeNetworkListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToponNativeAd(
    val placementId: String,
) : BaseAd() {

    private var sourceAd: ATNative? = null

    override fun load(activity: Activity) {
        // When isLoading is set, the current load listener gets onError, and the new request still
        // goes ahead.
        if (isLoading) {
            adLoadListener?.onError()
        }
        this.scope.launch(Dispatchers.Main) {
            // The variable is declared before construction so the listener can store the very
            // instance it belongs to.
            var atNative: ATNative? = null
            atNative = ATNative(
                activity,
                placementId,
                object : ATNativeNetworkListener {
                    override fun onNativeAdLoaded() {
                        sourceAd = atNative
                        isLoading = false
                        adLoadListener?.onAdLoaded()
                        adLoadListener = null
                    }

                    override fun onNativeAdLoadFail(error: AdError?) {
                        isLoading = false
                        adLoadListener?.onError()
                        adLoadListener = null
                    }
                },
            )
            // Extras are attached before makeAdRequest so they apply to this request.
            atNative.setLocalExtra(
                mapOf(
                    "key_width" to Resources.getSystem().displayMetrics.widthPixels,
                    "tt_image_height" to 0,
                    "gdtad_height" to -2,
                ),
            )
            atNative.makeAdRequest()

        }
    }

    override fun getSourceAd(): Any? {
        val sourceAd = this.sourceAd
        this.sourceAd = null
        return sourceAd
    }

    override fun isAdValid(): Boolean = sourceAd != null
}
