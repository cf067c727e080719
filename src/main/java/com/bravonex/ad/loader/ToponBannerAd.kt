package com.bravonex.ad.loader

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.anythink.banner.api.ATBannerView
import com.anythink.banner.api.b_2
import com.anythink.core.b.a_2
import com.anythink.core.b.m
import com.bravonex.app.common.utils.DensityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ToponBannerAd(val placementId: String) : BaseAd() {

    var sourceAd: ATBannerView? = null

    override fun load(activity: Activity) {
        // ATBannerView is a View, so it is built on the main thread.
        scope.launch(Dispatchers.Main) {
            val adView = ATBannerView(activity).apply {
                placementId = this@ToponBannerAd.placementId
                // Fixed banner size of 358.4 by 56 dp, converted to pixels for this activity's
                // density.
                layoutParams = LinearLayout.LayoutParams(
                    DensityUtils.dpToPx(activity, 358.4f),
                    DensityUtils.dpToPx(activity, 56f)
                )

                setBannerAdListener(object : b_2 {
                    override fun onBannerLoaded() {
                        // sourceAd is set only on a successful load, so isAdValid stays false
                        // until then and after a close.
                        sourceAd = this@apply
                        loading = false
                        adLoadListener?.onAdLoaded()
                        // The listener is cleared after one result, so it is notified at most once
                        // per load.
                        adLoadListener = null
                    }

                    override fun onBannerFailed(error: m?) {
                        loading = false
                        adLoadListener?.onError()
                        adLoadListener = null
                    }

                    override fun onBannerClicked(p0: a_2?) {

                    }

                    override fun onBannerShow(p0: a_2?) {

                    }

                    override fun onBannerClose(p0: a_2?) {
                        // Clean-up runs only while the banner is attached to a parent. A detached
                        // banner keeps sourceAd.
                        sourceAd?.let {
                            if (it.parent != null) {
                                (it.parent as ViewGroup).removeView(it)
                                sourceAd?.b()
                                sourceAd = null
                            }
                        }
                    }

                    override fun onBannerAutoRefreshed(p0: a_2?) {

                    }

                    override fun onBannerAutoRefreshFail(error: m?) {
                    }

                })
            }
            adView.a()
        }
    }

    override fun isAdValid(): Boolean {
        return sourceAd != null
    }
}
