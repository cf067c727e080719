/*
 * Adapts Unity Ads rewarded video to Google mediation's Adapter and MediationRewardedAd
 * interfaces. All load callbacks, reward callbacks, adapter instances and Unity listeners live in
 * companion-object maps keyed by placement id, so every adapter instance shares them.
 * loadRewardedAd registers a placement and a fresh UnityAdsListener. When Unity reports that
 * placement ready, the pending load callback's onSuccess returns the reward callback that showAd
 * and the start and finish events then use. Unity must first be initialized through initUnityAds
 * with an Activity, since loadRewardedAd never initializes it.
 */
package com.bravonex.ad.custom

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.OnImmersiveModeUpdatedListener
import com.google.android.gms.ads.mediation.VersionInfo
import com.google.android.gms.ads.rewarded.RewardItem
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds

class CustomUnityRewardedVideo : Adapter(), MediationRewardedAd, OnImmersiveModeUpdatedListener {

    private var callback: InitializationCompleteCallback? = null
    private var activity: Activity? = null
    private var placementId: String? = null

    /**
     * Only an Activity context is accepted. Any other context reports failure right away and
     * clears the stored activity.
     */
    override fun initialize(
            context: Context?,
            callback: InitializationCompleteCallback?,
            mediationConfigurations: MutableList<MediationConfiguration>?) {
        (context as? Activity)?.let {
            this.callback = callback
            this.activity = it
        } ?: run {
            callback?.onInitializationFailed("context is not an activity")
            this.activity = null
        }

    }


    override fun loadRewardedAd(mediationRewardedAdConfiguration: MediationRewardedAdConfiguration?,
                                mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>?) {

        // The placement id is read from the "parameter" server parameter. If it is absent,
        // placementId becomes null and no callback is registered, so this load never reports a
        // result.
        placementId = mediationRewardedAdConfiguration?.serverParameters?.getString("parameter")?.also {
            rewardedAds[it] = this
            loadCallbacks[it] = mediationAdLoadCallback

            // Replacing the earlier listener keeps one Unity listener per placement. A second load
            // for the same placement also overwrites its adapter and pending load callback.
            listeners[it]?.let {
                UnityAds.removeListener(it)
            }
            listeners[it] = UnityAdsListener(it)
            UnityAds.addListener(listeners[it])

        }
    }

    /**
     * Showing needs both an Activity and a READY placement. A failure is reported only when a
     * reward callback exists, meaning an earlier load succeeded. The message includes the
     * placement's current state.
     */
    override fun showAd(context: Context?) {
        (context as? Activity)?.also {
            if (UnityAds.isReady(placementId)) {
                UnityAds.show(it, placementId)
            } else {
                rewardCallbacks[placementId]?.let { rewardCallback ->
                    val msg = "Unit ads is not ready. placement state = ${UnityAds.getPlacementState(placementId).name}"
                    rewardCallback.onAdFailedToShow(msg)
                }
            }
        } ?: run {
            rewardCallbacks[placementId]?.let { rewardCallback ->
                val msg = "delivered context in showAd() is not an activity. placement state = ${UnityAds.getPlacementState(placementId).name}"
                rewardCallback.onAdFailedToShow(msg)
            }
        }
    }

    /**
     * Splits a dotted version string into three integers; for example, "3.4.2" gives
     * VersionInfo(3, 4, 2). A null version gives 0.0.0.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        val version = UnityAds.getVersion()?.split(".")
        return version?.let {
            VersionInfo(it[0].toInt(), it[1].toInt(), it[2].toInt())
        } ?: VersionInfo(0, 0, 0)
    }

    /**
     * Reports the same parsed Unity SDK version as the adapter's own version.
     */
    override fun getVersionInfo(): VersionInfo {
        val version = UnityAds.getVersion()?.split(".")
        return version?.let {
            VersionInfo(it[0].toInt(), it[1].toInt(), it[2].toInt())
        } ?: VersionInfo(0, 0, 0)
    }

    override fun onImmersiveModeUpdated(immersiveModeEnabled: Boolean) {
    }


    /**
     * Every completed view earns this reward, which defaults to type "generic" and amount 1.
     */
    class UnityRewardItem(private val type: String = "generic", private val amount: Int = 1) : RewardItem {
        override fun getType(): String = type

        override fun getAmount(): Int = amount
    }


    /**
     * One listener exists per placement, but Unity delivers each event to every registered
     * listener, so each handler filters on its own placementId.
     */
    private class UnityAdsListener(private val placementId: String) : IUnityAdsListener {
        override fun onUnityAdsReady(placement: String?) {
            placement?.let {
                rewardedAds[it]?.let {
                    if (placement == placementId)
                        // Removing the load callback makes success fire at most once per load. The
                        // reward callback returned by onSuccess is stored for the show-time
                        // events.
                        loadCallbacks.remove(placement)?.onSuccess(it)?.let { cb -> rewardCallbacks[placement] = cb }
                }
            }
        }

        override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
            //播放、初始化失败
            message?.let {
                // Every listener gets this event, so only a placement still awaiting its load
                // result, and not ready or loading, reports failure.
                val state = UnityAds.getPlacementState(placementId)
                // For example, an error that arrives while the placement is NO_FILL removes the
                // pending callback and reports onFailure with the message. A later error then
                // finds no entry and reports nothing.
                if (state != UnityAds.PlacementState.READY && state != UnityAds.PlacementState.WAITING)
                    loadCallbacks.remove(placementId)?.onFailure(it)
            }
        }

        override fun onUnityAdsStart(placement: String?) {
            if (placementId == placement) {
                // Opened, video start and impression are reported in that order, and only if a
                // load has succeeded.
                with(rewardCallbacks[placement]) {

                    this?.onAdOpened()
                    this?.onVideoStart()
                    this?.reportAdImpression()
                }

            }
        }

        override fun onUnityAdsFinish(placement: String?, finishState: UnityAds.FinishState?) {
            if (placementId == placement)
                with(rewardCallbacks[placement]) {
                    // A reward and video completion are reported only for COMPLETED. Every finish,
                    // including ERROR and SKIPPED, then reports onAdClosed. The reward callback
                    // stays in the map afterwards.
                    when (finishState) {
                        UnityAds.FinishState.COMPLETED -> {
                            rewardCallbacks[placement]?.onUserEarnedReward(UnityRewardItem())
                            rewardCallbacks[placement]?.onVideoComplete()
                        }
                        UnityAds.FinishState.ERROR -> {

                        }
                        UnityAds.FinishState.SKIPPED, null -> {

                        }
                    }
                    rewardCallbacks[placement]?.onAdClosed()
                }
        }
    }

    companion object {
        /**
         * Keys are nullable because placementId can be null, and all maps are shared across
         * adapter instances.
         */
        private val loadCallbacks = mutableMapOf<String?, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>?>()
        private val rewardCallbacks = mutableMapOf<String?, MediationRewardedAdCallback?>()
        private val rewardedAds = mutableMapOf<String?, MediationRewardedAd>()
        private val listeners = mutableMapOf<String?, IUnityAdsListener>()
        fun initUnityAds(activity: Activity) {
            // The isInitialized guard means repeated calls initialize Unity only once per process.
            if (!UnityAds.isInitialized())
                UnityAds.initialize(activity, "YOUR_UNITY_GAME_ID");
        }

        @JvmStatic
        fun staticInit(activity: Activity) {
            initUnityAds(activity)
        }
    }
}
