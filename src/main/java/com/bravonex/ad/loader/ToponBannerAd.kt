/*
 * Builds a TopOn banner view on the main thread, loads it, and keeps it as the source ad once it
 * has loaded. The banner listener passes a load success or failure to the pending load listener
 * and then clears it, and a close event detaches and destroys the view. isAdValid and getSourceAd
 * read the same sourceAd field, so the ad counts as valid from a successful load until a close.
 */
package com.bravonex.ad.loader

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.anythink.banner.api.ATBannerView
import com.anythink.banner.api.ATBannerListener
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.bravonex.app.common.utils.DensityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToponBannerAd(val placementId: String) : BaseAd() {

    private var sourceAd: ATBannerView? = null

    override fun load(activity: Activity) {
        // Android views must be created on the main thread, so the banner is built inside a
        // Main-dispatcher coroutine.
        scope.launch(Dispatchers.Main) {
            val adView = ATBannerView(activity).apply {
                setPlacementId(this@ToponBannerAd.placementId)
                // Fixed size of 358.4 by 56 dp, converted to pixels for this activity's screen
                // density.
                layoutParams = LinearLayout.LayoutParams(
                    DensityUtils.dpToPx(activity, 358.4f),
                    DensityUtils.dpToPx(activity, 56f)
                )

                setBannerAdListener(object : ATBannerListener {
                    override fun onBannerLoaded() {
                        sourceAd = this@apply
                        isLoading = false
                        adLoadListener?.onAdLoaded()
                        // Clearing the listener means later loaded or failed callbacks notify no
                        // one.
                        adLoadListener = null
                    }

                    override fun onBannerFailed(error: AdError?) {
                        isLoading = false
                        adLoadListener?.onError()
                        adLoadListener = null
                    }

                    override fun onBannerClicked(p0: ATAdInfo?) {

                    }

                    override fun onBannerShow(p0: ATAdInfo?) {

                    }

                    override fun onBannerClose(p0: ATAdInfo?) {
                        sourceAd?.let {
                            // The view is detached and destroyed only if it has a parent; a banner
                            // that was never attached stays in sourceAd.
                            if (it.parent != null) {
                                (it.parent as ViewGroup).removeView(it)
                                sourceAd?.destroy()
                                sourceAd = null
                            }
                        }
                    }

                    override fun onBannerAutoRefreshed(p0: ATAdInfo?) {

                    }

                    override fun onBannerAutoRefreshFail(error: AdError?) {
                    }

                })
            }
            adView.loadAd()
        }
    }

    override fun getSourceAd(): Any? = sourceAd

    override fun isAdValid(): Boolean {
        return sourceAd != null
    }
}
