/*
 * Base activity that other screens extend. It tracks lifecycle state for state-loss checks and for
 * the visible time, and routes activity results either to known fragments or to a social login
 * flow. It caches one rewarded ad loader per placement and keeps a bitmask of unlocked resources
 * that is persisted in default shared preferences. Lifecycle callbacks set stateSaved and
 * isActive, and onStart and onStop stamp the times that aliveTime reads. Rewarded loaders are
 * handed out only after initVideoAd has left video ads enabled, and onDestroy destroys and clears
 * every cached loader.
 */
package com.bravonex.app.release

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravonex.ad.loader.ToponRewardedAdLoader
import com.bravonex.app.R
import com.bravonex.app.cache2.CacheHandler
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.sns.login.SnsLoginManager
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.LocaleUtils
import com.bravonex.baselib.isNull
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.release.ImageConfig
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.cloudlib.ads.AdManager
import com.bravonex.cloudlib.sns.SnsUtils
import com.bravonex.cloudlib.sns.login.LoginType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Delegating CoroutineScope to MainScope() makes launch calls in this class run on the main
 * dispatcher.
 */
abstract class ParentActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    private var adInited = false
    /**
     * Keyed by placement id. A ConcurrentHashMap allows lookups and inserts without external
     * locking, and entries stay until onDestroy.
     */
    private val rewardedAdLoaderMap = ConcurrentHashMap<String, ToponRewardedAdLoader>()
    /**
     * Set only by initVideoAd; while it is false, getRewardedAdLoader returns null.
     */
    private var videoAdEnable = false
    @JvmField
    var logo: LinearLayout? = null
    @JvmField
    var load_view_error = false

    /**
     * True from onSaveInstanceState or onStop until the next onStart, onResume, onNewIntent or
     * onActivityResult, and read through checkStateLoss.
     */
    private var stateSaved = false
    // Bit set of unlocked resources; 7 means all are unlocked
    private var unlockedResourceSet = 0

    private var weakReference: WeakReference<Activity>? = null
    private var adRemove: ImageView? = null

    /**
     * Read in onResume: when true, the next resume forces portrait and clears the flag.
     */
    private var needSetOrientationWhenResume = false
    private var isActive = false
    /**
     * Wall-clock millis stamped in onStart (visibleTime) and onStop (goneTime); aliveTime
     * subtracts them.
     */
    private var visibleTime: Long = 0
    private var goneTime: Long = 0

    /**
     * True only when the launching intent carries the back flag set by generateIntent(true); a
     * missing intent or a missing extra counts as false.
     */
    private val isBackFromPage: Boolean
        get() {
            val intent = intent
            return intent != null && intent.getBooleanExtra(EXTRA_BACK_FLAG, false)
        }

    /**
     * Seconds between the last onStart and onStop, rounded with Math.rint, which breaks ties to
     * even: 2500 ms gives 2.5 and so 2, while 3500 ms gives 4. Before an onStop follows the latest
     * onStart, goneTime is older than visibleTime, so the result is negative.
     */
    open val aliveTime: Int
        get() {
            val floatValue =
                Math.rint(((goneTime - visibleTime) / 1000.0f).toDouble()).toFloat().toInt()
            return floatValue
        }

    // Whether the premium subscription success dialog is currently showing
    open val isPremiumSubscriptionSuccessDialogShowing: Boolean
        get() = DialogUtils.isDialogShowing(supportFragmentManager, NewPremiumDlgFragment.ACTION_SUBSCRIBE_SUCCESS)


    protected open fun initAdDelay(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        weakReference = WeakReference(this)
        // super.onCreate is wrapped so that an IllegalStateException it throws is printed and the
        // remaining steps still run.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        // Screens opened through generateIntent(true) use the actWindowAnim window animations.
        if (this.isBackFromPage) {
            this.window.setWindowAnimations(R.style.actWindowAnim)
        }

        stateSaved = false


        // Applies the language LocaleUtils has saved to this activity each time it is created.
        LocaleUtils.setLanguage(this, LocaleUtils.getSavedLanguage(this))

        CrashlyticsUtils.log("ActivityState onCreate-" + javaClass.getSimpleName())
    }

    override fun onResume() {
        // Paired with onPause, which sets the same flag back to false.
        ImageConfig.enabled = true

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Each resume cancels all notifications this app has posted.
        notificationManager.cancelAll()

        // SingleAction runs on the RxJava io scheduler, so its preference write stays off the main
        // thread; the returned subscription is not kept.
        io.reactivex.Completable.create(SingleAction).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe()

        super.onResume()
        stateSaved = false
        isActive = true
        if (this.needSetOrientationWhenResume) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            this.needSetOrientationWhenResume = false
        }

        CrashlyticsUtils.log("ActivityState onResume-" + javaClass.getSimpleName())


    }

    override fun onStart() {
        super.onStart()
        stateSaved = false
        this.visibleTime = System.currentTimeMillis()
    }

    override fun onStop() {
        // Set before super.onStop so the flag is already true while the stop callbacks run.
        stateSaved = true
        super.onStop()
        this.goneTime = System.currentTimeMillis()

        CrashlyticsUtils.log("ActivityState onStop-" + javaClass.getSimpleName())


    }

    override fun onDestroy() {
        super.onDestroy()

        CrashlyticsUtils.log("ActivityState onDestroy-" + javaClass.getSimpleName())

        // Each cached loader is destroyed and the map is then emptied, so no loader is reused
        // after this activity ends.
        for (key in rewardedAdLoaderMap.keys) {
            rewardedAdLoaderMap[key]?.destroy()
        }
        rewardedAdLoaderMap.clear()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        CrashlyticsUtils.log("ActivityState onUserLeaveHint-" + javaClass.getSimpleName())

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        stateSaved = false

        // Request code 10001 is passed to each of the tagged fragments that is found by its tag.
        // SnsUtils.REQUEST_LOGIN goes to processLoginResult instead.
        if (requestCode == 10001) {
            val premiumDlgFragment =
                supportFragmentManager.findFragmentByTag(NewPremiumDlgFragment.TAG) as NewPremiumDlgFragment?
            val frag = supportFragmentManager.findFragmentByTag("StickerView")
            val frag2 = supportFragmentManager.findFragmentByTag("filterGroupDetailDialog")
            val fragBgList = supportFragmentManager.findFragmentByTag("FragmentBgList")

            val postGroupDetaildialog = supportFragmentManager.findFragmentByTag("PostGroupDetaildialog");

            if (postGroupDetaildialog != null) {
                postGroupDetaildialog.onActivityResult(requestCode, resultCode, data)
            }
            if (fragBgList != null) {
                fragBgList.onActivityResult(requestCode, resultCode, data)
            }
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data)
            }
            if (frag2 != null) {
                frag2.onActivityResult(requestCode, resultCode, data)
            }

            // When the premium dialog fragment is found, it receives the result; otherwise super
            // is called within this branch.
            if (premiumDlgFragment != null) {
                premiumDlgFragment.onActivityResult(requestCode, resultCode, data)
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else if (requestCode == SnsUtils.REQUEST_LOGIN) {
            processLoginResult(resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A Facebook login type clears the SNS session first. On RESULT_OK with non-null data, three
     * extras are read and passed to loginRequestToBackend inside a coroutine, and a missing long
     * extra defaults to 0. Any other result, or null data, hides the loading state, calls
     * loginFailed and sends action_login_cancel_from_login as a local broadcast.
     */
    private fun processLoginResult(resultCode: Int, data: Intent?) {
        if (SnsUtils.getLoginType() == LoginType.Facebook.id) {
            SnsUtils.clearSession(this)
        }
        if (resultCode == Activity.RESULT_OK && !isNull(data)) {
            if (data != null) {
                val backendSessionId = data.getStringExtra("page_name");
                val loginSerialId = data.getLongExtra("login_event_serial_id", 0);
                val flowListener = data.getBundleExtra("signData");
                this.launch {
                    val ret = loginRequestToBackend(backendSessionId, loginSerialId, flowListener).await();

                }
            }
        } else {
            hideLoginLoading();
            loginFailed();

            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("action_login_cancel_from_login"))
        }
    }

    /**
     * Wraps the SnsLoginManager flow in a Deferred through suspendFuncWrap. The manager is built
     * from this activity's hashCode and the login serial id.
     */
    suspend fun loginRequestToBackend(page: String?, loginSerialId: Long, listener: Bundle?): Deferred<Int> {
        return suspendFuncWrap(coroutineContext) { _, cont ->
            SnsLoginManager(hashCode(), loginSerialId)
                .setFlowListener(object : SnsLoginManager.LoginFlowListener {
                })
                .loginWithSns(page, this@ParentActivity, listener)
        }
    }

    open fun hideLoginLoading() {

    }

    open fun loginFailed() {

    }

    protected fun reportToFirebase(aClass: Class<*>) {

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        stateSaved = false
    }

    /**
     * Always returns false.
     */
    protected fun hasGMS(): Boolean {
        return false
    }

    fun hideAd() {
        // Hides logo_layout only when that view exists and is a RelativeLayout; otherwise nothing
        // happens.
        val adLayout = findViewById<View>(R.id.logo_layout) as? RelativeLayout
        if (adLayout != null) {
            adLayout.visibility = View.GONE
        }
    }

    override fun onPause() {
        ImageConfig.enabled = false
        super.onPause()
        isActive = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // stateSaved becomes true before super runs. Afterwards the subclass's cache handler, if
        // getPGCat returns one, receives process(1).
        stateSaved = true
        super.onSaveInstanceState(outState)
        val cacheHandler = getPGCat()
        cacheHandler?.process(1)
    }

    fun showPremiumDialog(flag: Byte, actionCode: Byte, materialId: String) {
        showPremiumDialog(flag, actionCode, materialId, null)
    }

    @JvmOverloads
    fun showPremiumDialog(
        flag: Byte,
        actionCode: Byte,
        materialId: String,
        callback: PremiumDialogManager.PremiumDialogListener?,
        showFreeTrialIfPossible: Boolean = true
    ): Boolean {
        return PremiumDialogManager.showPremiumDialog(
            flag,
            actionCode,
            materialId,
            callback,
            showFreeTrialIfPossible,
            supportFragmentManager
        )
    }

    open val pageName: String?
        get() = null

    /**
     * True after onSaveInstanceState or onStop until a later onStart, onResume, onNewIntent or
     * onActivityResult.
     */
    fun checkStateLoss(): Boolean {
        return stateSaved
    }

    /**
     * Turns video ads on, then off again for premium users or when AdManager reports a resource as
     * unlocked. getRewardedAdLoader returns null until this leaves them on.
     */
    open fun initVideoAd() {
        videoAdEnable = true

        if (IabUtils.isPremiumUser()) {
            videoAdEnable = false
        } else if (AdManager.isResourceUnlocked()) {
            videoAdEnable = false
        }
    }



    open fun getPGCat(): CacheHandler? {
        return null
    }

    /**
     * Returns null while video ads are disabled. Otherwise it reuses the loader cached for posId,
     * or creates and caches a new one, and then starts a load unless one is already running.
     * Repeated calls for the same posId therefore share one loader.
     */
    fun getRewardedAdLoader(posId: String): ToponRewardedAdLoader? {
        if (!videoAdEnable) {
            return null
        }

        var loader: ToponRewardedAdLoader?
        if (rewardedAdLoaderMap.containsKey(posId)) {
            loader = rewardedAdLoaderMap[posId]
        } else {
            loader = ToponRewardedAdLoader(this, posId)
            rewardedAdLoaderMap[posId] = loader
        }
        if (loader != null && !loader.isLoading) {
            loader.load()
        }
        return loader
    }


    /**
     * Returns true while any of the three bits that make up 7 is clear: a set of 5 gives true, and
     * 7 gives false.
     */
    fun existUnlockedResource(): Boolean {
        return unlockedResourceSet != 7
    }

    internal fun unlockResource(res: Int): Boolean {
        // Returns false without writing when any bit of res is already set, because
        // hasResourceUnlocked tests for overlap: with 1 set, res 3 is refused.
        if (!hasResourceUnlocked(res)) {
            // OR keeps bits unlocked earlier, so 1 or 4 gives 5. The whole set, with the bits
            // saved before, is saved under "unlockedRes", not just the new bit.
            unlockedResourceSet = unlockedResourceSet or res
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            prefs.edit()
                .putInt("unlockedRes", unlockedResourceSet or prefs.getInt("unlockedRes", 0)).apply()
            existUnlockedResource()
            return true
        }
        return false
    }

    fun unlockAllResource(): Boolean {
        // Sets all three bits and writes 7 only when the set was not already 7; otherwise it
        // returns false and writes nothing.
        if (existUnlockedResource()) {
            unlockedResourceSet = 7
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putInt("unlockedRes", unlockedResourceSet).apply()
            return true
        }
        return false
    }

    internal fun hasResourceUnlocked(res: Int): Boolean {
        // True when res shares any bit with the set, not only when all bits of res are set: a set
        // of 1 and res 3 give true.
        return (unlockedResourceSet and res) != 0
    }

    companion object {
        private const val EXTRA_BACK_FLAG = "back_flag"
        private const val STRING_MAINPAGE = "MainPage"

        /**
         * Exposes the private extra key so other code can read the back-flag extra.
         */
        val extraBackFlag: String
            get() = EXTRA_BACK_FLAG

        @JvmStatic
        fun generateIntent(backFlag: Boolean): Intent {
            val intent = Intent()
            intent.putExtra(extraBackFlag, backFlag)
            return intent
        }
    }


    /**
     * Sets the like-notification count preference to 1 and then completes; onResume runs it on the
     * io scheduler.
     */
    private object SingleAction: io.reactivex.CompletableOnSubscribe {
        override fun subscribe(emitter: io.reactivex.CompletableEmitter) {
            val pref = AppPreferences.getInstance();
            pref.setLikeNotificationCount(1);
            emitter.onComplete();
        }
    }
}
