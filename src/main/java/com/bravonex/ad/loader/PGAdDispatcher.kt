/*
 * Hands out ad loaders and ad managers on request, creating each one the first time it is asked
 * for and caching it in in-memory maps held by this singleton. Native loaders are keyed by ad unit
 * id and built once. Interstitial loaders are keyed by id but tied to the activity they were made
 * with, tracked through a weak reference. Ad managers are keyed by Placement. Unknown or empty ids
 * yield null.
 */
package com.bravonex.ad.loader

import android.app.Activity
import android.text.TextUtils
import com.bravonex.ad.manager.AdData
import com.bravonex.ad.manager.AdManager
import com.bravonex.baselib.common.TheApplication
import java.lang.ref.WeakReference
import java.util.EnumMap

object PGAdDispatcher {
    /**
     * Native loaders by ad unit id; only getAdmobAdLoader fills it and nothing here removes
     * entries.
     */
    private var admobLoaderMap: MutableMap<String, AdmobAdBaseLoader<*, *>> =
        LinkedHashMap()
    private var admobInterstitialLoaderMap: MutableMap<String, AdmobAdBaseLoader<*, *>> = LinkedHashMap()
    /**
     * Same keys as admobInterstitialLoaderMap, recording which activity each cached loader belongs
     * to; weak so this map alone does not keep the activity alive.
     */
    private val interstitialActivityMap: MutableMap<String, WeakReference<Activity>> = LinkedHashMap()
    private val adManagerList = EnumMap<Placement, AdManager>(
        Placement::class.java
    )

    fun getAdmobAdLoader(posId: String): AdmobAdBaseLoader<*, *>? {
        if (TextUtils.isEmpty(posId)) return null
        // On a miss a loader is built and cached; an id with no matching branch returns null and
        // is retried on every call without caching.
        return admobLoaderMap[posId] ?: createNativeLoader(posId)?.also {
            admobLoaderMap[posId] = it
        }
    }

    private fun createNativeLoader(posId: String): NativeBaseAdmobAdLoader<*>? {
        return when (posId) {
            "ADMOB_POST_LIST_AD_UNIT_ID" -> PostListAdmobAdLoader(TheApplication.getAppContext(), posId)
            "ADMOB_RESULT_PAGE_AD_UNIT_ID" -> ResultPageAdmobAdLoader(TheApplication.getAppContext(), posId)
            "" -> TemplatePageAdmobAdLoader(TheApplication.getAppContext(), posId)
            "ADMOB_SAVE_DIALOG_AD_UNIT_ID" -> SaveDialogNativeAdmobAdLoader(TheApplication.getAppContext(), posId)
            "ADMOB_IMAGE_SELECTOR_AD_UNIT_ID", "" -> ImageSelectorAdmobAdLoader(TheApplication.getAppContext(), posId)
            "TOPON_SPLASH_PLACEMENT_ID" -> SplashAdmobAdLoader(TheApplication.getAppContext(), posId)
            else -> null
        }
    }

    fun getAdmobInterstitialAdLoader(activity: Activity, postId: String): AdmobAdBaseLoader<*, *>? {
        if (TextUtils.isEmpty(postId)) return null

        // The loader keeps the activity it was created with. A call from another activity
        // gets a new loader that replaces the old one for that id.
        val cached = admobInterstitialLoaderMap[postId]?.takeIf { interstitialActivityMap[postId]?.get() === activity }
        // If the earlier activity was collected, get() returns null, which never matches, so a
        // fresh loader is built.
        val adLoader = cached ?: ToponInterstitialAdLoader(activity, postId)
        // Written even on a cache hit, which then just re-stores the same loader and activity.
        admobInterstitialLoaderMap[postId] = adLoader
        interstitialActivityMap[postId] = WeakReference(activity)

        return adLoader
    }

    fun getAdManager(placement: Placement): AdManager? {
        if (adManagerList[placement] != null) {
            return adManagerList[placement]
        }
        var manager: AdManager? = null
        val list = ArrayList<AdData>()
        when (placement) {
            Placement.EDITOR_BANNER -> list.add(
                AdData(
                    AdManager.AdType.TOPON_BANNER,
                    "TOPON_EDITOR_BANNER_PLACEMENT_ID"
                )
            )
            Placement.RESULT_INTERSTITIAL -> list.add(
                AdData(
                    AdManager.AdType.TOPON_INTERSTITIAL,
                    "TOPON_RESULT_INTERSTITIAL_PLACEMENT_ID"
                )
            )
            Placement.RESULT_AD_CARD -> list.add(
                AdData(
                    AdManager.AdType.TOPON_NATIVE,
                    "TOPON_RESULT_NATIVE_PLACEMENT_ID"
                )
            )
            else -> {}
        }
        // Only a non-empty list yields a manager; otherwise null is returned and nothing is stored
        // for that placement.
        if (list.size > 0) {
            manager = AdManager(list)
            adManagerList[placement] = manager
        }
        return manager
    }

    enum class Placement {
        // topon banner
        EDITOR_BANNER,

        // topon 结果页插屏
        RESULT_INTERSTITIAL,

        // topon  结果页信息流
        RESULT_AD_CARD
    }
}
