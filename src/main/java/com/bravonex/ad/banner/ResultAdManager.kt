/*
 * Decides whether to show ads on and after a result page, keeping daily counters in AppPreferences
 * and reporting the reason whenever an ad is skipped. AppPrefUtils.getAdStrategy picks the path:
 * values 1, 2 and 3 go through preloadAds and showInterstitial, which use a Topon loader or a
 * promoted dialog. Any other value goes through showCardAdFallback and showAdmobInterstitial on
 * interstitialAdManager. A separate leave-result flow uses its own loader and counters, with
 * preloadInterstitial filling the cache that showResultPage later draws from. The show paths only
 * use ads already cached, so a preload has to run first; state is shared through the object's
 * flags and the persisted counters, which reset when a stored timestamp falls on an earlier day.
 */
package com.bravonex.ad.banner

import android.app.Activity
import com.bravonex.ad.callback.AdCallback
import com.bravonex.ad.callback.BaseAdCallback
import com.bravonex.ad.config.AdConfig
import com.bravonex.ad.data.AdmobNativeDataHandle
import com.bravonex.ad.data.ToponInterstitialDataHandle
import com.bravonex.ad.data.ToponInterstitialDataHandle.ToponInterstitialCallback
import com.bravonex.ad.loader.AdmobInterstitialAd
import com.bravonex.ad.loader.BaseInterstitialAd
import com.bravonex.ad.loader.PGAdDispatcher
import com.bravonex.ad.loader.ResultPageAdmobAdLoader
import com.bravonex.ad.loader.ToponInterstitialAdLoader
import com.bravonex.ad.promoted.PromotedAdDialog
import com.bravonex.app.iab.IabUtils
import com.bravonex.baselib.region.BlockRegionHelper
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.gridlog.AdPreResultReport
import com.bravonex.baselib.gridlog.AdPreSaveReport
import com.bravonex.baselib.gridlog.NoShowEvent
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.AppPrefUtils
import com.bravonex.baselib.util.DateUtils
import com.bravonex.baselib.util.RemoteConfig
import com.bravonex.cloudlib.CloudUrls
import com.bravonex.cloudlib.ads.AdManager

/**
 * 结果页广告管理器
 *
 * 负责结果页插屏 / 原生广告的预加载与展示
 */
object ResultAdManager {

    /**
     * Outcome callbacks for showAd and showResultPage; the Topon paths call onClicked from their
     * onAdShown hook, so it also fires when an ad is displayed, not only when it is clicked.
     */
    interface AdActionCallback {
        fun onClosed()
        fun onClicked()
        fun onFailed()
    }

    /**
     * Called from the onAdShown hook that preloadAds installs on the AdMob native loader.
     */
    interface AdDismissCallback {
        fun onCompleted()
    }

    /**
     * Set to true when a Topon interstitial or the promoted dialog is shown and set to false on
     * the no-show paths of showInterstitial; only these paths write it.
     */
    private var resultAdShowing = false

    /**
     * Read by the native loader's onAdShown hook and returned by getCallback.
     */
    private var callback: AdDismissCallback? = null
    fun isAdShowing(): Boolean = resultAdShowing

    fun getCallback(): AdDismissCallback? = callback

    /**
     * Lazy, and null when the dispatcher returns something other than a ResultPageAdmobAdLoader,
     * because of the safe cast.
     */
    private val resultAdmobLoader by lazy {
        PGAdDispatcher.getAdmobAdLoader(
            "ADMOB_RESULT_PAGE_AD_UNIT_ID"
        ) as? ResultPageAdmobAdLoader
    }
    /**
     * Loader for the interstitial inside the result page, used by preloadAds, canShowInterstitial
     * and showInterstitial.
     */
    private val interstitialLoader: ToponInterstitialAdLoader? by lazy {
        ToponInterstitialAdLoader(TheApplication.getAppContext(), "TOPON_RESULT_INTERSTITIAL_PLACEMENT_ID")
    }
    /**
     * Separate loader for the leave-result flow, used only by preloadInterstitial and
     * showResultPage, so its cache is not shared with interstitialLoader.
     */
    private val resultInterstitialLoader: ToponInterstitialAdLoader? by lazy {
        ToponInterstitialAdLoader(TheApplication.getAppContext(), "TOPON_LEAVE_RESULT_INTERSTITIAL_PLACEMENT_ID")
    }
    /**
     * Used by showCardAd to attach the card and by isAdReady to check readiness.
     */
    private val cardAdManager by lazy {
        PGAdDispatcher.getAdManager(PGAdDispatcher.Placement.RESULT_AD_CARD)
    }
    /**
     * Used both to attach on the fallback path and as the source of showAdmobInterstitial's
     * takeAd.
     */
    private val interstitialAdManager by lazy {
        PGAdDispatcher.getAdManager(PGAdDispatcher.Placement.RESULT_INTERSTITIAL)
    }
    /**
     * canShowInterstitial refuses while this is true; showInterstitial sets it to false on every
     * exit after its activity null check.
     */
    private var interstitialBusy = false

    /**
     * Resets the daily counters, returns early for new users, and always loads the native AdMob
     * ad; the Topon interstitial loads only if the placement, the switch and the daily limit allow
     * it. isLast receives hasSavedImages from showResultAd.
     */
    private fun preloadAds(placement: Int, isLast: Boolean) {
        // 重置每日展示计数
        val now = System.currentTimeMillis()
        // The day test uses the last-show time, so the first call of a new day clears all three
        // counters before any limit is read; for example, a last show at 23:50 yesterday and a
        // call at 08:00 today set all three to 0.
        if (!DateUtils.isSameDay(now, AppPreferences.getInstance().businessResultPageLastShowAdTime)) {
            AppPreferences.getInstance().setBusinessResultPageShowInterstitialTime(0)
            AppPreferences.getInstance().businessResultPageInterstitialAdDisplayTimes = 0
            AppPreferences.getInstance().setBusinessResultPageShowNativeTimes(0)
        }
        // 新用户规避期间不加载广告
        val newUserAvoid = AdManager.isNewUserAvoid()
        if (newUserAvoid) return
        // The callback is set before load so that a later native impression reaches the
        // AdDismissCallback; the other hooks do nothing.
        getAdmobLoader()?.apply {
            setAdCallback(object : BaseAdCallback<AdmobNativeDataHandle> {
                override fun onAdLoaded(adDataHandle: AdmobNativeDataHandle) {}
                override fun onAdShown(adDataHandle: AdmobNativeDataHandle) { callback?.onCompleted() }
                override fun onAdClosed(adDataHandle: AdmobNativeDataHandle) {}
                override fun onAdFailed(adError: Int) {}
            })
        }
        getAdmobLoader()?.load()

        // The native load above has already started, so it runs even when the checks below skip
        // the interstitial preload.
        if (!isPlacementAllowed(placement, isLast)) return
        if (!AppPrefUtils.isInterstitialEnabled()) return
        // reachedShowLimit reads the display counter that was cleared above if the day changed.
        if (reachedShowLimit()) return // 今日已达展示上限，不用预加载广告了
        interstitialLoader?.load()
    }

    /**
     * 按广告策略预加载结果页广告，或直接加载卡片广告
     */
    fun showResultAd(activity: Activity, placement: Int, hasSavedImages: Boolean) {
        // Strategies 1, 2 and 3 only preload here and show later through showAd; any other value
        // attaches interstitialAdManager at once.
        val strategy = AppPrefUtils.getAdStrategy()
        if (strategy == 1 || strategy == 2 || strategy == 3) {
            preloadAds(placement, hasSavedImages)
        } else {
            showCardAdFallback(activity)
        }
    }

    /**
     * 预加载离开结果页的插屏广告
     */
    fun preloadInterstitial() {
        // isAdEnabled also clears the leave counters on a new day and applies the sample rate, but
        // the flow count is not advanced here.
        if (!isAdEnabled(false)) return
        resultInterstitialLoader?.load()
    }

    /**
     * Shares the new-user, region and remote-switch gate with isAdReady.
     */
    fun showCardAd(activity: Activity) {
        if (!canShowAds()) return
        cardAdManager?.attach(activity)
    }

    /**
     * Attaches interstitialAdManager, not cardAdManager, gated by the same limit as
     * showAdmobInterstitial.
     */
    private fun showCardAdFallback(activity: Activity) {
        if (!canShowResultAd()) return
        interstitialAdManager?.attach(activity)
    }

    /**
     * 检查结果页广告是否可以展示
     * @return true 表示可以展示
     */
    private fun canShowResultAd(): Boolean {
        // Only the interstitial-time counter is reset on a new day here. With limit 3, a count of
        // 2 passes and 3 fails; a limit of 0 never passes, because the count starts at 0 and 0 > 0
        // is false.
        if (!RemoteConfig.isADEnabled) return false
        val now = System.currentTimeMillis()
        if (!DateUtils.isSameDay(now, AppPreferences.getInstance().businessResultPageLastShowAdTime)) {
            AppPreferences.getInstance().setBusinessResultPageShowInterstitialTime(0)
        }
        val showTimes = AppPreferences.getInstance().businessResultPageShowInterstitialTime
        val limit = AppPrefUtils.getDailyShowLimit()
        AppLog.verbose("allowedResultAd, showTimes = $showTimes, showLimit = $limit, AdUtils.isNewUserAvoid() = ${AdManager.isNewUserAvoid()}")
        // 新用户规避期间及会员不展示
        return limit > showTimes && !AdManager.isNewUserAvoid() && !IabUtils.isPremiumUser()
    }

    /**
     * Unlike canShowResultAd, a limit of 0 means unlimited here, and the display counter is used.
     * With limit 2 and 2 shown today the result is true and the preload is skipped.
     */
    private fun reachedShowLimit(): Boolean {
        val dailyLimit = AppPrefUtils.getDailyShowLimit()
        // 每日最多展示 dailyLimit 次（0 表示不限制）
        if (dailyLimit != 0) {
            val todayShown = AppPreferences.getInstance().businessResultPageInterstitialAdDisplayTimes
            if (todayShown >= dailyLimit) return true
        }
        return false
    }

    /**
     * Runs the gates (interval or frequency, then canShowInterstitial) and either shows the
     * promoted dialog or the Topon ad, or reports a no-show reason and calls onClosed.
     */
    private fun showInterstitial(
        placement: Int, hasSavedImages: Boolean, activity: Activity?, callback: AdActionCallback?,
        pageType: Int
    ) {
        if (activity == null) return
        val now = System.currentTimeMillis()
        // 当日未展示过时检查间隔，否则递增计数并检查频率
        val todayShown = AppPreferences.getInstance().businessResultPageInterstitialAdDisplayTimes
        var checkIntervalOk = true
        val checkFreqOk = if (todayShown == 0) {
            checkIntervalOk = checkIntervalElapsed(now)
            true
        } else {
            incrementShowCount()
        }
        // adType and format only feed the reports; adType is 3 when SplashAdInfo reports enabled,
        // otherwise 1.
        val adType = if (SplashAdInfo.isSplashAdEnabled()) 3 else 1
        val format: Byte = if (hasSavedImages) 1 else 2
        if (checkIntervalOk && checkFreqOk) {
            // canShowInterstitial reports its own disabled, limit and no-cache reasons, so its
            // false branch below only calls onClosed.
            val showInterstitial = canShowInterstitial(todayShown, placement, hasSavedImages, pageType)
            if (showInterstitial) {
                // The frequency counter reset and the time stamp are written before either ad is
                // drawn, so they stay written even if the draw later finds no ad.
                AppPreferences.getInstance().setBusinessResultPageShowInterstitialTime(0)
                AppPreferences.getInstance().businessResultPageLastShowAdTime = System.currentTimeMillis()
                // Style 1 shows the dialog built from SplashAdInfo; any other style uses the Topon
                // loader.
                if (AppPrefUtils.getInterstitialStyle() == 1) {
                    // 插屏：原生自渲染弹窗
                    showCardAdInternal(activity, callback, pageType, todayShown, hasSavedImages)
                } else {
                    // 插屏：Topon 广告
                    val loader = interstitialLoader
                    if (loader != null) {
                        // The loader-level callback reports operation 3 when the ad is shown
                        // (strategies 2 and 3 only) and then notifies the caller through
                        // onClicked.
                        loader.setAdCallback(object : BaseAdCallback<ToponInterstitialDataHandle> {
                            override fun onAdLoaded(data: ToponInterstitialDataHandle) {
                                // noop
                            }

                            override fun onAdClosed(data: ToponInterstitialDataHandle) {
                                // noop
                            }

                            override fun onAdShown(datahandle: ToponInterstitialDataHandle) {
                                val strategy = AppPrefUtils.getAdStrategy()
                                if (strategy == 2 || strategy == 3) {
                                    val callback = CloudUrls.callback
                                    AdPreSaveReport()
                                        .setOperation(3)
                                        .setAdType(1)
                                        .setPageType(
                                            AdPreSaveReport.mapScene(
                                                pageType,
                                                callback?.isChooseVideoOnSingleEdit() ?: false
                                            )
                                        )
                                        .setFormat(2)
                                        .report()
                                } else {
                                    // Bound only in the branch for the other strategies.
                                    val ad = datahandle.data
                                }
                                callback?.onClicked()
                            }

                            override fun onAdFailed(errorCode: Int) {
                                // noop
                            }
                        })
                        // drawHandle takes an ad from the cache; the handle callback reports the
                        // load and close operations and forwards the close to the caller.
                        val adDataHandle = loader.drawHandle()
                        if (adDataHandle != null) {
                            adDataHandle.callback = object : ToponInterstitialCallback {
                                override fun onAdLoaded(data: ToponInterstitialDataHandle) {
                                    val strategy = AppPrefUtils.getAdStrategy()
                                    if (strategy == 2 || strategy == 3) {
                                        val callback = CloudUrls.callback
                                        AdPreSaveReport()
                                            .setOperation(1)
                                            .setAdType(1)
                                            .setPageType(
                                                AdPreSaveReport.mapScene(
                                                    pageType, callback?.isChooseVideoOnSingleEdit() ?: false
                                                )
                                            )
                                            .setFormat(2)
                                            .report()
                                    }
                                }

                                override fun onAdClosed(data: ToponInterstitialDataHandle) {
                                    // Cleared on close; showToponAd sets it to true when the ad is
                                    // shown.
                                    AdPreResultReport.enabled = false
                                    val strategy = AppPrefUtils.getAdStrategy()
                                    if (strategy == 2 || strategy == 3) {
                                        val callback = CloudUrls.callback
                                        AdPreSaveReport()
                                            .setOperation(4)
                                            .setAdType(1)
                                            .setPageType(
                                                AdPreSaveReport.mapScene(
                                                    pageType,
                                                    callback?.isChooseVideoOnSingleEdit() ?: false
                                                )
                                            )
                                            .setFormat(2)
                                            .report()
                                    }
                                    callback?.onClosed()
                                }
                            }
                            // The handle callback is attached before showTopon runs, so a close
                            // during display still reaches the caller.
                            showTopon(activity, callback, pageType, todayShown, adDataHandle)
                        } else {
                            // 没有可展示的广告
                            callback?.onClosed()
                        }
                        // This early return skips the final reset at the end of the method, so the
                        // busy flag is cleared here.
                        interstitialBusy = false
                        return
                    } else {
                        // With no loader, the no-show is reported with noshow type 1 and the real
                        // format, then the caller is closed.
                        val callback2 = CloudUrls.callback
                        AdPreSaveReport()
                            .setAdType(1)
                            .setOperation(2)
                            .setNoshowType(1)
                            .setPageType(
                                AdPreSaveReport.mapScene(
                                    pageType,
                                    callback2?.isChooseVideoOnSingleEdit() ?: false
                                )
                            )
                            .setFormat(format)
                            .report()
                        resultAdShowing = false
                        callback?.onClosed()
                    }
                }
            } else {
                callback?.onClosed()
            }
        } else {
            // The reason is chosen in a fixed order: limit first, then interval, then frequency.
            // For example, with limit 5, 5 shown today and the frequency check failing, noshow
            // type 2 is reported rather than 4.
            val dailyLimit = AppPrefUtils.getDailyShowLimit()
            val isLimit = dailyLimit != 0 && todayShown >= dailyLimit
            if (isLimit) {
                val callback = CloudUrls.callback
                AdPreSaveReport()
                    .setAdType(adType.toByte())
                    .setOperation(2)
                    .setNoshowType(2)
                    .setPageType(
                        AdPreSaveReport.mapScene(
                            pageType,
                            callback?.isChooseVideoOnSingleEdit() ?: false
                        )
                    )
                    .setFormat(format)
                    .report()
            } else if (!checkIntervalOk) {
                val callback = CloudUrls.callback
                AdPreSaveReport()
                    .setAdType(adType.toByte())
                    .setOperation(2)
                    .setNoshowType(3)
                    .setPageType(
                        AdPreSaveReport.mapScene(
                            pageType,
                            callback?.isChooseVideoOnSingleEdit() ?: false
                        )
                    )
                    .setFormat(format)
                    .report()
            } else if (!checkFreqOk) {
                val callback = CloudUrls.callback
                AdPreSaveReport()
                    .setAdType(adType.toByte())
                    .setOperation(2)
                    .setNoshowType(4)
                    .setPageType(
                        AdPreSaveReport.mapScene(
                            pageType,
                            callback?.isChooseVideoOnSingleEdit() ?: false
                        )
                    )
                    .setFormat(format)
                    .report()
            } else if (!AppPrefUtils.isInterstitialEnabled()){
                // 插屏开关关闭
                val callback = CloudUrls.callback
                AdPreSaveReport()
                    .setAdType(adType.toByte())
                    .setOperation(2)
                    .setNoshowType(5)
                    .setPageType(
                        AdPreSaveReport.mapScene(
                            pageType,
                            callback?.isChooseVideoOnSingleEdit() ?: false
                        )
                    )
                    .setFormat(format)
                    .report()
            }else {
                val callback = CloudUrls.callback
                AdPreSaveReport()
                    .setAdType(adType.toByte())
                    .setOperation(2)
                    .setNoshowType(1)
                    .setPageType(
                        AdPreSaveReport.mapScene(
                            pageType,
                            callback?.isChooseVideoOnSingleEdit() ?: false
                        )
                    )
                    .setFormat(format)
                    .report()
            }
            // Every reason branch ends in onClosed, so the caller always gets a result.
            callback?.onClosed()
        }
        interstitialBusy = false
    }

    /**
     * The failures are ordered: the gate fails with onClosed, while a null activity or no valid ad
     * fails with onFailed.
     */
    private fun showAdmobInterstitial(activity: Activity?, callback: AdActionCallback?) {
        // 不满足展示条件 → 直接回调关闭
        if (!canShowResultAd()) {
            callback?.onClosed()
            return
        }
        // activity 不可用 → 错误回调
        if (activity == null) {
            callback?.onFailed()
            return
        }
        // Only a BaseInterstitialAd whose isAdValid is true is shown; anything else counts as no
        // ad.
        val ad = interstitialAdManager?.takeAd()

        if (ad !is BaseInterstitialAd || !ad.isAdValid()) {
            // 没有可用的广告
            callback?.onFailed()
            return
        }
        // The listener is set before show so that impression, click and close events are not
        // missed.
        ad.adImpressionListener = object : BaseInterstitialAd.BaseInterstitialAdListener {
            override fun onAdImpression() {
                // The impression listener stamps the time and increments the same daily counter
                // that canShowResultAd checks; AdMob interstitials are counted after show instead.
                if (ad is AdmobInterstitialAd) return
                AppPreferences.getInstance().businessResultPageLastShowAdTime = System.currentTimeMillis()
                val showTime = AppPreferences.getInstance().businessResultPageShowInterstitialTime + 1
                AppPreferences.getInstance().setBusinessResultPageShowInterstitialTime(showTime)
            }

            override fun onAdClicked() {
                callback?.onClicked()
            }

            override fun onAdClosed() {
                callback?.onClosed()
            }
        }
        // After show, an AdMob ad increments the counter immediately, and other ads increment it
        // in onAdImpression, so each ad adds one to the count that canShowResultAd compares
        // against its limit.
        ad.show(activity)
        
        // 记录Admob插屏广告的展示次数
        if (ad is AdmobInterstitialAd) {
            // 更新最后展示时间
            AppPreferences.getInstance().businessResultPageLastShowAdTime = System.currentTimeMillis()
            // 更新每日展示次数
            val showTime = AppPreferences.getInstance().businessResultPageShowInterstitialTime + 1
            AppPreferences.getInstance().setBusinessResultPageShowInterstitialTime(showTime)
        }
    }

    /**
     * 根据当前广告策略评估并展示结果页广告。
     * @param placement          原始广告位置
     * @param hasSavedImages     是否有已保存的图片
     * @param activity           Activity
     * @param callback           广告关闭/点击/失败回调
     * @param pageType           页面类型（用于上报）
     */
    fun showAd(
        placement: Int, hasSavedImages: Boolean, activity: Activity?,
        callback: AdActionCallback?, pageType: Int
    ) {
        // Same strategy split as showResultAd, so the preload and the show for one strategy use
        // matching loaders.
        val strategy = AppPrefUtils.getAdStrategy()
        if (strategy == 1 || strategy == 2 || strategy == 3) {
            showInterstitial(placement, hasSavedImages, activity, callback, pageType)
            return
        }
        showAdmobInterstitial(activity, callback)
    }

    // ── 内部逻辑 ──

    /**
     * 递增展示计数并判断是否超过插屏频率。
     */
    private fun incrementShowCount(): Boolean {
        // The increment is persisted before the comparison, so each call counts even when it
        // returns false; with frequency 0 the first call gives 1 > 0 and passes.
        val frequency = AppPrefUtils.getInterstitialFrequency()
        val showTime = AppPreferences.getInstance().businessResultPageShowInterstitialTime + 1
        AppPreferences.getInstance().setBusinessResultPageShowInterstitialTime(showTime)
        return showTime > frequency
    }

    /**
     * 检查当日保存次数是否已达到间隔要求，并递增保存次数。
     */
    private fun checkIntervalElapsed(now: Long): Boolean {
        // The returned count is the value before this save's increment, reset on a new day by the
        // last-saved time. With an interval limit of 2, successive calls return false, false,
        // true, true.
        var saveTimes: Int
        if (!DateUtils.isSameDay(now, AppPreferences.getInstance().businessResultPageLastSavedTime)) {
            saveTimes = 0
            AppPreferences.getInstance().setBusinessResultPageLastSavedTime(now)
        } else {
            saveTimes = AppPreferences.getInstance().businessResultPageHasSavedTimes
        }
        // This is the only method here that writes the save count; isWithinDailyLimit reads the
        // same value.
        AppPreferences.getInstance().setBusinessResultPageHasSavedTimes(saveTimes + 1)
        return saveTimes >= AppPrefUtils.getIntervalAdLimit()
    }

    /**
     * 插屏展示前置检查：开关 / 每日上限 / 缓存存在 / 位置匹配 / 新用户屏蔽 / 是否忙碌。
     * 开关、上限、缓存不满足时打 AdPreSaveReport 上报 noshow 原因。
     */
    private fun canShowInterstitial(
        todayShown: Int,
        placement: Int,
        hasSavedImages: Boolean,
        pageType: Int
    ): Boolean {
        // Reports only the first failing of switch, limit and cache. Placement, new-user and busy
        // failures return false without a report.
        val dailyLimit = AppPrefUtils.getDailyShowLimit()
        val reachedLimit = dailyLimit != 0 && todayShown >= dailyLimit
        val enabled = AppPrefUtils.isInterstitialEnabled()
        val available = interstitialLoader?.hasAdInCache() ?: false
        val adType = if (SplashAdInfo.isSplashAdEnabled()) 3 else 1
        val format: Byte = if (hasSavedImages) 1 else 2

        if (!enabled) {
            val callback = CloudUrls.callback
            AdPreSaveReport()
                .setAdType(adType.toByte())
                .setOperation(2)
                .setNoshowType(5)
                .setPageType(
                    AdPreSaveReport.mapScene(
                        pageType,
                        callback?.isChooseVideoOnSingleEdit() ?: false
                    )
                )
                .setFormat(format)
                .report()
        } else if (reachedLimit) {
            val callback = CloudUrls.callback
            AdPreSaveReport()
                .setAdType(adType.toByte())
                .setOperation(2)
                .setNoshowType(2)
                .setPageType(
                    AdPreSaveReport.mapScene(
                        pageType,
                        callback?.isChooseVideoOnSingleEdit() ?: false
                    )
                )
                .setFormat(format)
                .report()
            // The limit case also sends result code 21 through AdPreResultReport.
            AdPreResultReport.report(21, "abi", pageType) // 达到广告每日限制
        } else if (!available) {
            val callback = CloudUrls.callback
            AdPreSaveReport()
                .setAdType(adType.toByte())
                .setOperation(2)
                .setNoshowType(1)
                .setPageType(
                    AdPreSaveReport.mapScene(
                        pageType,
                        callback?.isChooseVideoOnSingleEdit() ?: false
                    )
                )
                .setFormat(format)
                .report()
        }

        return available
                && enabled
                && !reachedLimit
                && isPlacementAllowed(placement, hasSavedImages)
                && !AdManager.isNewUserAvoid()
                && !interstitialBusy
    }

    /**
     * 按流量计数抽样，决定是否展示离开结果页广告。
     */
    private fun passesSampleRate(): Boolean {
        // Passes once every sampleRate + 1 flows. With rate 2, flow counts 0 and 3 pass and 1, 2
        // and 4 fail; with rate 0 every flow passes.
        val sampleRate = AppPrefUtils.getSampleRate()
        val flowTimes = AppPreferences.getInstance().leaveResultPageAdShowFlowTimes
        return (flowTimes % (sampleRate + 1) == 0)
    }

    /**
     * 检查当日保存次数是否超过每日限制（限制为 0 时总是通过）
     */
    private fun isWithinDailyLimit(now: Long): Boolean {
        // Returns true when the limit is 0 or the saved count is strictly above it. With limit 3,
        // a count of 3 fails and 4 passes. On a new day only the date is stamped and the count is
        // treated as 0.
        var saveTimes: Int
        if (!DateUtils.isSameDay(now, AppPreferences.getInstance().businessResultPageLastSavedTime)) {
            saveTimes = 0
            AppPreferences.getInstance().setBusinessResultPageLastSavedTime(now)
        } else {
            saveTimes = AppPreferences.getInstance().businessResultPageHasSavedTimes
        }
        return saveTimes > AppPrefUtils.getAdPerDayLimit() ||  AppPrefUtils.getAdPerDayLimit() == 0
    }

    /**
     * 判断是否允许展示离开编辑页面对应的结果页广告。
     */
    private fun isAdEnabled(isFromPreview: Boolean): Boolean {
        // The checks run in order: switch, day reset, leave-show limit, save count, sample rate.
        // The first failure returns false.
        if (!AppPrefUtils.isLeaveAdEnabled()) return false
        // 跨天重置计数
        val now = System.currentTimeMillis()
        // The day test uses the leave flow's own last-show time, which only showResultPage writes.
        if (!DateUtils.isSameDay(now, AppPreferences.getInstance().leaveResultPageAdLastShowAdTime)) {
            AppPreferences.getInstance().setLeaveResultPageAdShowTimes(0)
            AppPreferences.getInstance().setLeaveResultPageAdShowFlowTimes(0)
        }
        // 达到广告每日最大展示次数，不再展示
        if (AppPrefUtils.getLeaveAdLimit() != 0 && AppPrefUtils.getLeaveAdLimit() <= AppPreferences.getInstance().leaveResultPageAdShowTimes) {
            // With a leave limit of 2 and 2 leave ads shown today, this returns false; a limit of
            // 0 skips this check.
            return false
        }
        // 未超过每日保存次数限制，不展示
        if (!isWithinDailyLimit(System.currentTimeMillis())) return false

        return passesSampleRate()
    }

    /**
     * Every exit advances the flow count by one, including refusals, so the sample rate in
     * isAdEnabled spreads over all attempts, not only shown ads.
     */
    fun showResultPage(
        activity: Activity,
        callback: AdActionCallback?,
        placement: Int
    ) {
        val allowed = isAdEnabled(true)
        if (!allowed) {
            callback?.onClosed()
            val flowTimes = AppPreferences.getInstance().leaveResultPageAdShowFlowTimes
            AppPreferences.getInstance().setLeaveResultPageAdShowFlowTimes(flowTimes + 1)
            return
        }
        val loader = resultInterstitialLoader
        // Only a cached ad is shown; nothing is loaded here, so preloadInterstitial has to have
        // filled the cache.
        if (loader == null || !loader.hasAdInCache()) {
            callback?.onClosed()
            val flowTimes = AppPreferences.getInstance().leaveResultPageAdShowFlowTimes
            AppPreferences.getInstance().setLeaveResultPageAdShowFlowTimes(flowTimes + 1)
            return
        }
        // A shown ad is passed to the caller as onClicked; load, close and failure at loader level
        // are ignored.
        loader.setAdCallback(object : BaseAdCallback<ToponInterstitialDataHandle> {
            override fun onAdLoaded(data: ToponInterstitialDataHandle) {
                // noop
            }

            override fun onAdClosed(data: ToponInterstitialDataHandle) {
                // noop
            }

            override fun onAdFailed(errorCode: Int) {
                // noop
            }

            override fun onAdShown(datahandle: ToponInterstitialDataHandle) {
                callback?.onClicked()
            }
        })
        // The cache can still yield no handle after hasAdInCache, which is handled like a refusal.
        val adDataHandle = loader.drawHandle()
        if (adDataHandle == null) {
            callback?.onClosed()
            val flowTimes = AppPreferences.getInstance().leaveResultPageAdShowFlowTimes
            AppPreferences.getInstance().setLeaveResultPageAdShowFlowTimes(flowTimes + 1)
            return
        }
        // The close comes only from the handle callback, so the caller hears onClosed once per
        // shown ad.
        adDataHandle.callback = object : ToponInterstitialCallback {
            override fun onAdLoaded(data: ToponInterstitialDataHandle) {
                // noop
            }

            override fun onAdClosed(data: ToponInterstitialDataHandle) {
                callback?.onClosed()
            }
        }
        // The show count and time are written right after showAd returns, without waiting for an
        // impression event.
        adDataHandle.showAd(activity)
        val leaveResultPageAdShowTimes = AppPreferences.getInstance().leaveResultPageAdShowTimes
        AppPreferences.getInstance().setLeaveResultPageAdShowTimes(leaveResultPageAdShowTimes + 1)
        AppPreferences.getInstance().setLeaveResultPageAdLastShowAdTime(System.currentTimeMillis())
        val flowTimes = AppPreferences.getInstance().leaveResultPageAdShowFlowTimes
        AppPreferences.getInstance().setLeaveResultPageAdShowFlowTimes(flowTimes + 1)
        return
    }

    /**
     * 判断当前位置是否在可投放广告的位置列表中。
     */
    private fun isPlacementAllowed(placement: Int, hasSavedImages: Boolean): Boolean {
        // Placement 4 with saved images is looked up as 104. For example, a list of [2, 104]
        // allows placement 4 with saved images but not without them.
        val adPlacement =
            if (placement == 4 && hasSavedImages) 104 else placement
        // 可以投放广告的位置（0 表示全部）
        val adFunctions = AdConfig.getPreResultAdFunctions()
        // A null or empty list allows no placement, while a list containing 0 allows every
        // placement.
        if (adFunctions == null || adFunctions.isEmpty()) return false

        for (function in adFunctions) {
            if (function == adPlacement || function == 0) {
                return true
            }
        }
        return false
    }

    /**
     * With a handle, it reports operation 1 for strategies 2 and 3, then shows the ad; without
     * one, it clears the showing flag and closes the caller.
     */
    private fun showTopon(
        activity: Activity,
        callback: AdActionCallback?,
        pageType: Int,
        todayShown: Int,
        adDataHandle: ToponInterstitialDataHandle?
    ) {
        if (adDataHandle != null) {
            val strategy = AppPrefUtils.getAdStrategy()
            if (strategy == 2 || strategy == 3) {
                val callback = CloudUrls.callback
                AdPreSaveReport()
                    .setOperation(1)
                    .setAdType(1)
                    .setPageType(
                        AdPreSaveReport.mapScene(
                            pageType,
                            callback?.isChooseVideoOnSingleEdit() ?: false
                        )
                    )
                    .setFormat(2)
                    .report()
            }
            showToponAd(activity, adDataHandle, pageType, todayShown)
        } else {
            resultAdShowing = false
            callback?.onClosed()
        }
    }

    /**
     * The display counter is set from the todayShown read at the start of showInterstitial, so it
     * becomes that value plus one rather than a fresh read plus one.
     */
    private fun showToponAd(
        activity: Activity,
        adDataHandle: ToponInterstitialDataHandle?,
        pageType: Int,
        todayShown: Int
    ) {
        if (adDataHandle != null) {
            adDataHandle.showAd(activity)
            AdPreResultReport.enabled = true
            resultAdShowing = true
            AppPreferences.getInstance().businessResultPageInterstitialAdDisplayTimes = todayShown + 1
        }
    }

    /**
     * Shows the promoted dialog with the content from SplashAdInfo and forwards all three outcomes
     * to the caller. With no content, it reports adType 3 with noshow type 1 and closes.
     */
    private fun showCardAdInternal(
        activity: Activity,
        callback: AdActionCallback?,
        pageType: Int,
        todayShown: Int,
        hasSavedImages: Boolean
    ) {
        val ad = SplashAdInfo.getSplashAdInfo()
        if (ad != null) {
            val dialog = PromotedAdDialog(activity, pageType, hasSavedImages)
            dialog.setListener(object : AdActionCallback {
                override fun onClosed() {
                    callback?.onClosed()
                }
                override fun onClicked() {
                    callback?.onClicked()
                }
                override fun onFailed() {
                    callback?.onFailed()
                }
            })
            dialog.setAdContent(ad)
            // The flag and the display count are updated as the dialog opens, the same way
            // showToponAd does for Topon ads.
            resultAdShowing = true
            dialog.show()
            AppPreferences.getInstance().businessResultPageInterstitialAdDisplayTimes = todayShown + 1
        } else {
            val format: Byte = if (hasSavedImages) 1 else 2
            val callback2 = CloudUrls.callback
            AdPreSaveReport()
                .setAdType(3)
                .setOperation(2)
                .setNoshowType(1)
                .setPageType(
                    AdPreSaveReport.mapScene(
                        pageType,
                        callback2?.isChooseVideoOnSingleEdit() ?: false
                    )
                )
                .setFormat(format)
                .report()
            resultAdShowing = false
            callback?.onClosed()
        }
    }

    /**
     * 通用前置检查：新用户识别 / 地区屏蔽 / 远程开关。
     */
    private fun canShowAds(): Boolean {
        // New users are refused without a NoShowEvent; the region and remote-switch refusals each
        // report their own event.
        if (AdManager.isNewUserAvoid()) {
            return false
        }
        if (BlockRegionHelper.isBlockedByRegion) {
            NoShowEvent(2, 3).report()
            return false
        }
        if (!RemoteConfig.resultAdCardEnabled) {
            NoShowEvent(2, 2).report()
            return false
        }
        return true
    }

    /**
     * When the gate passes but the manager is missing or not ready, NoShowEvent(2, 1) is reported.
     */
    fun isAdReady(): Boolean {
        if (!canShowAds()) {
            return false
        }
        val manager = cardAdManager
        if (manager != null && manager.isAdReady()) {
            return true
        }
        NoShowEvent(2, 1).report()
        return false
    }

    /**
     * Returns the lazy loader, which is null when the dispatcher's loader has another type.
     */
    fun getAdmobLoader() = resultAdmobLoader
}
