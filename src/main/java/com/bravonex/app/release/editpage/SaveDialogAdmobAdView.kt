/*
 * Shows a native ad inside a save dialog. On construction it takes an ad handle from the loader
 * that PGAdDispatcher returns and inflates the layout into itself. When both a handle and the
 * expected binding type exist, it fills the icon, headline and call-to-action and sizes the media
 * area. It then wraps the card root in a UnifiedNativeAdView so the ads SDK can track those child
 * views. The handle is kept until destroy() cancels it, and getMediationClassName reads it until
 * then; without a handle the layout is inflated but left unbound.
 */
package com.bravonex.app.release.editpage

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bravonex.ad.data.AdmobNativeDataHandle
import com.bravonex.ad.loader.PGAdDispatcher
import com.bravonex.ad.loader.SaveDialogNativeAdmobAdLoader
import com.bravonex.ad.log.AdLog
import com.bravonex.app.R
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.databinding.AbstractResultAdCardLiteBinding
import com.bravonex.app.infoc.gridplus.SavePopupReport
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.view.CircleImageView

class SaveDialogAdmobAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val logTag = "SaveDialogAdmobAdView"
    /**
     * The loader is resolved on first access only; the safe cast gives null if the dispatcher
     * returns another loader type, which leaves nativeAd null and the card unbound.
     */
    private val adLoaderLazy = lazy {
        PGAdDispatcher.getAdmobAdLoader("ca-app-pub-0000000000000000/0000000000") as? SaveDialogNativeAdmobAdLoader
    }
    private var nativeAd: AdmobNativeDataHandle? = null
    private val admobAdLoader
        get() = adLoaderLazy.value

    /**
     * Order matters: nativeAd must be assigned before inflateBinding, which reads it.
     */
    init {
        nativeAd = admobAdLoader?.drawHandle()
        inflateBinding(context)
    }

    private fun inflateBinding(context: Context) {
        // attachToRoot is true, so the layout becomes a child of this FrameLayout; binding goes on
        // only if the binding is AbstractResultAdCardLiteBinding and a handle exists.
        val viewBinding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), R.layout.save_dialog_ad_view_layout, this, true)
        (viewBinding as? AbstractResultAdCardLiteBinding)?.let { cardBinding ->
            nativeAd?.let {
                // The click callback is set before binding, so clicks on the registered views send
                // a SavePopupReport with fixed arguments.
                it.setClickCallback { SavePopupReport(4, 0, 0).report() }
                bindMediaCard(it, cardBinding)
            }
        }
    }

    private fun bindHeader(nativeAd: AdmobNativeDataHandle, cardBinding: AbstractResultAdCardLiteBinding) {
        val iv = cardBinding.resultAdCardIcon
        // Falls back to the default drawable when the ad has no icon; memory and disk caching are
        // both off, so each bind decodes the icon again.
        Glide.with(TheApplication.getAppContext())
                .load(nativeAd.data?.icon?.drawable ?: R.drawable.feed_ad_icon_default_image)
                .centerCrop()
                .priority(Priority.IMMEDIATE)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(IconLoadListener(iv))
                .into(iv)

        // Title and CTA are left untouched when the ad data is null.
        nativeAd.data?.run {
            cardBinding.resultAdCardTitle.text = headline
            cardBinding.resultAdCardTitleCta.text = callToAction
        }
    }

    private fun bindMediaCard(
            nativeAd: AdmobNativeDataHandle,
            cardBinding: AbstractResultAdCardLiteBinding
    ) {
        cardBinding.resultAdCardVideo.visibility = View.GONE
        bindHeader(nativeAd, cardBinding)
        // A default 10:19 proportion is used when the ad has no images; for example, a screen 1080
        // px wide gives a media width of 864 and a height of 864/19*10 ≈ 454.
        var recommendHeight = 10
        var recommendWidth = 19
        nativeAd.data?.run {
            if (images?.isNotEmpty() == true) {
                recommendHeight = images[0].drawable.intrinsicHeight
                recommendWidth = images[0].drawable.intrinsicWidth
                // Height is capped at width so the area is never taller than wide; for example, an
                // 800x600 image becomes 600x600, giving an 864x864 area on a 1080 px screen.
                if (recommendHeight > recommendWidth) {
                    recommendHeight = recommendWidth
                }
            }
            videoController?.let {
                // The callback only logs the end of playback before deferring to the base class.
                it.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoEnd() {
                        AdLog.logInfo(logTag, "Admob onVideoEnd")
                        super.onVideoEnd()
                    }
                }
                AdLog.logInfo(logTag, "hasVideoContent :" + it.aspectRatio)
                if (it.hasVideoContent()) {
                    it.aspectRatio
                }
            }
            val params = cardBinding.resultAdCardImgArea.layoutParams
            params?.let {
                // The media area takes 80% of the screen width, and its height keeps the
                // recommendHeight:recommendWidth proportion.
                val mediaWidth = (DensityUtils.getScreenWidth(TheApplication.getAppContext()) * 0.8).toFloat()
                it.height = (mediaWidth / recommendWidth * recommendHeight).toInt()
                it.width = mediaWidth.toInt()
            }
            // The static image and its placeholder are hidden; media is shown through the media
            // view registered below instead.
            cardBinding.resultAdCardBigImg.visibility = View.GONE
            cardBinding.imageViewPlaceHolder.visibility = View.GONE
            val afterCardBG = cardBinding.rootLayout
            // The card root is detached and re-added inside a UnifiedNativeAdView, which goes back
            // into the same parent; if the root has no ViewGroup parent, nothing is wrapped or
            // registered.
            val cardParent = afterCardBG.parent as? ViewGroup
            cardParent?.run {
                removeView(afterCardBG)
                val unifiedNativeAdView = UnifiedNativeAdView(TheApplication.getAppContext())
                unifiedNativeAdView.mediaView = cardBinding.resultAdCardAdmobInstallMediaView.apply { visibility = View.VISIBLE }
                unifiedNativeAdView.callToActionView = cardBinding.resultAdCardTitleCta
                unifiedNativeAdView.iconView = cardBinding.resultAdCardIcon
                unifiedNativeAdView.headlineView = cardBinding.resultAdCardTitle

                unifiedNativeAdView.addView(afterCardBG)
                // setNativeAd comes after the asset views are assigned and the card is added, so
                // the SDK sees the registered views.
                unifiedNativeAdView.setNativeAd(nativeAd.data)
                addView(unifiedNativeAdView)
            }
        }
    }

    /**
     * Returns null when no handle was drawn or after destroy().
     */
    fun getMediationClassName() = nativeAd?.data?.mediationAdapterClassName

    /**
     * Cancels and drops the handle; call this when the view is discarded, since nothing else
     * releases it.
     */
    fun destroy() {
        nativeAd?.cancel()
        nativeAd = null
    }

    /**
     * On failure it sets the default icon; returning false in both callbacks leaves Glide's normal
     * handling of the target in place.
     */
    class IconLoadListener(private val view: CircleImageView) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            view.setImageResource(R.drawable.feed_ad_icon_default_image)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            return false
        }
    }
}
