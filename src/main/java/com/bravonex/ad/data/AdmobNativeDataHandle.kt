/*
 * Requests one AdMob unified native ad through an AdLoader in the handle's scope. When the ad
 * arrives, it is stored as data, and then loadListener is called with this handle. Other load
 * events go to adListener. cancel stops the scope and destroys the stored ad. setClickCallback
 * stores a click hook for other code to invoke.
 */
package com.bravonex.ad.data

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdmobNativeDataHandle(
	val loadListener: (AdmobNativeDataHandle) -> Unit,
	private val adListener: AdListener
) : AdDataHandle<UnifiedNativeAd, (AdmobNativeDataHandle) -> Unit>() {

	/** Runs when the shown ad is clicked (the loader's ad listener calls it). */
	var onAdClick: (() -> Unit)? = null
		private set

	/**
	 * Replaces any earlier hook. The setter is private, so this is the only way to assign it from
	 * outside.
	 */
	fun setClickCallback(callback: () -> Unit) {
		onAdClick = callback
	}

	/**
	 * Stops the scope first so a pending load won't run, then frees the native ad if one has
	 * arrived.
	 */
	override fun cancel() {
		super.cancel()
		data?.destroy()
	}

	fun loadAd(context: Context, placementId: String) {
		scope.launch(Dispatchers.Main) {
			val bundle = Bundle()
			if (!GdprCheckUtils.isConsentRequired()) {
				bundle.putString("npa", "1")
			}
			// Video assets start muted. With URL return turned off, image assets come back as
			// loaded images rather than URLs.
			val videoOptions = VideoOptions.Builder()
				.setStartMuted(true)
				.build()
			val adOptions = NativeAdOptions.Builder().setReturnUrlsForImageAssets(false).setVideoOptions(videoOptions).build()
			try {
				AdLoader.Builder(context, placementId).forUnifiedNativeAd { unifiedNativeAd ->
					data = unifiedNativeAd
					// Runs after data is set, so the listener can read the ad from this handle
					// right away.
					loadListener(this@AdmobNativeDataHandle)
				}
					.withAdListener(adListener)
					.withNativeAdOptions(adOptions)
					.build().loadAd(
						PublisherAdRequest.Builder()
							.setContentUrl("http://dl.content.example/static/res/86/6f/PG_Android.txt")
							.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
							.build())
			} catch (error: Error) {
				// Only Error subclasses are caught and logged. Nothing is sent to adListener in
				// that case.
				CrashlyticsUtils.logException(error)
			}
		}

	}

}
