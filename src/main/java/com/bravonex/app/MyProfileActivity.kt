/*
 * Builds the signed-in user's profile screen: login header, premium plan title and expiry date,
 * feature entries, rotating WeChat/QQ feedback banner and social share buttons. refreshProfileUi
 * is the single rendering path; it is called from onCreate, the purchase LiveData observer, login
 * and logout, the sign-out channel and profile-edit dismissal, and it rebinds every click listener
 * to onClick each time. A background thread counts the shared countdown down once per second and
 * posts to mHandler on the main thread, which swaps the feedback banner between WeChat and QQ and
 * resets the countdown. Login runs in a coroutine that pairs with onActivityResult and the loading
 * dialog.
 */
package com.bravonex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bravonex.app.cloud.share.platform.ShareTargets
import com.bravonex.app.common.updater.AppUpdater
import com.bravonex.app.dialog.PremiumDetailDialog
import com.bravonex.app.iab.IabManager
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.newhome.model.HomeFeedRepository
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.release.Preference
import com.bravonex.app.release.PremiumDialogManager
import com.bravonex.app.release.SubscriptionDetailsActivity
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.sns.EditProfileDialogFragment
import com.bravonex.app.sns.login.UserLoginViewModel
import com.bravonex.app.sns.models.SnsModel
import com.bravonex.app.store.ui.StoreManagerActivity
import com.bravonex.app.utils.FeedbackManager
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.PremiumPlanManager
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.dialogs.LoadingDialogFragment
import com.bravonex.baselib.gridlog.InfocReporter
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.gridlog.ProfileStatusEvent
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.startActivitySafely
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.cloudlib.common.ShareContent
import com.bravonex.cloudlib.sns.SnsUtils
import com.bravonex.cloudlib.sns.data.ProfileManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MyProfileActivity : ParentActivity(), View.OnClickListener {
    companion object {
        /**
         * Reset value for countdown; with 8, the timer thread reaches 1 after seven one-second
         * sleeps, so the feedback banner switches about every seven seconds unless a tap resets it
         * sooner.
         */
        private var countdownSeconds = 8
    }

    /**
     * Latest pay info from PurchaseStatusLiveData; null until the first emission, which makes the
     * purchase-based expiry date unavailable and falls back to profile data.
     */
    private var purchaseInfo: IabManager.PremiumPayInfo? = null

    private var loginViewModel: UserLoginViewModel? = null
    private var loadingDialog: LoadingDialogFragment? = null
    /**
     * Kept so onDestroy can cancel an unfinished login.
     */
    private var loginJob: Job? = null

    /**
     * Registered in the constructor with this activity as lifecycle owner; LiveData only delivers
     * once the owner is at least STARTED, so the first callback comes after onCreate has set the
     * content view that refreshProfileUi reads.
     */
    init {
        PurchaseStatusLiveData.getInstance().purchaseInfoData.observe(this, Observer { payInfo ->
            if (!isFinishing) {
                purchaseInfo = payInfo
                refreshProfileUi(IabUtils.isPremiumUser())
            }
        })
    }

    private fun monitorLoginModelChannel() {
        launch {
            // Each count emitted that equals SnsModel.version forces a sign-out; other values
            // are ignored. The loop lasts as long as the subscription stays open.
            for (value in SnsModel.countFlow) {
                if (value == SnsModel.version) {
                    ProfileManager.getInstance(this@MyProfileActivity).getProfileInfo()?.let {
                        // The non-null assertions require any stored profile to carry both a token
                        // and a uid; the server sign-out is sent before SnsUtils.logout clears
                        // local login state.
                        SnsModel.signOutRequest(it.token!!, it.uid!!)
                    }

                    SnsUtils.logout(this@MyProfileActivity)
                    // Premium state here comes from the cached purchaseInfo, so a null
                    // purchaseInfo renders the non-premium layout.
                    refreshProfileUi(purchaseInfo?.isPremium() == true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must precede every findViewById call below and in refreshProfileUi.
        setContentView(R.layout.activity_my_profile_new)

        // Assigned before any click can reach showLogin, which dereferences it with !!.
        loginViewModel = ViewModelProviders.of(this).get(UserLoginViewModel::class.java)

        // First render is always non-premium; the purchase observer re-renders with the real state
        // once pay info arrives.
        refreshProfileUi(false)

        PremiumPlanLog.logCategoryPlan(66, 99, 99)

        ProfileStatusEvent(
                if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN,
                ProfileStatusEvent.ProfileAction.DISPLAY
        ).report()

        //监听登录状态的变化
        monitorLoginModelChannel()

        // The latest-version row is shown and made clickable only for the website channel; other
        // channels hide it entirely.
        AppUpdater(this).apply {
            if (isWebsiteChannel) {
                findViewById<View>(R.id.func_latest_version).visibility = View.VISIBLE

                findViewById<View>(R.id.func_latest_version)
                        .setOnClickListener { startCheck(true, true) }
            } else {
                findViewById<View>(R.id.func_latest_version).visibility = View.GONE
            }
        }


        if (SnsUtils.isLoggedIn(this)) {
            // Fetches the server profile only when already logged in; logged-out users have no
            // profile to request.
            SnsModel.getUserProfile(this)
        }

        findViewById<View>(R.id.feedback_icon).setOnClickListener(this)
        findViewById<View>(R.id.feedback_layout).setOnClickListener(this)

        // Runs on a plain thread, so it never touches views; at countdown 1 it sends an empty
        // message, and mHandler does the UI work on the main thread.
        Thread(Runnable {
            while (true) {
                Thread.sleep(1000)
                countdown -= 1
                if (countdown == 1) {
                    val message = mHandler.obtainMessage()
                    message.sendToTarget()
                }
            }
        }).start()
    }

    private fun showLogin() {
        // Analytics are reported before the coroutine starts, so a click is counted even if login
        // fails.
        InfocReporter.report(33, 0, 1)
        ProfileStatusEvent(if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN,
                ProfileStatusEvent.ProfileAction.CLICK_LOGIN).report()

        // Launched in the activity's coroutine context plus LoginExceptionHandler so an exception
        // reaching this coroutine is logged instead of crashing; the Job is kept in loginJob for
        // cancellation in onDestroy.
        loginJob = launch(coroutineContext + LoginExceptionHandler()) {
            if (SnsUtils.isLoggedIn(this@MyProfileActivity)) {
                refreshProfileUi(IabUtils.isPremiumUser())
            } else {
                // Suspends until the login flow finishes and returns a LoginResult; only Success
                // triggers a re-render.
                val result = loginViewModel!!.start(this@MyProfileActivity, callbackActionId = 33)

                AppLog.verbose("likestory loginResult $result")

                if (result == UserLoginViewModel.LoginResult.Success) {
                    refreshProfileUi(IabUtils.isPremiumUser())
                }
                // Dismisses the loading dialog that onActivityResult shows, whatever the login
                // result was; the already-logged-in branch never shows one.
                hideLoadingDialog()
            }
        }
    }

    private fun refreshProfileUi(isPremiumUser: Boolean) {
        // Listeners are reattached on every call; setting the same listener again is harmless, so
        // repeated renders keep every entry clickable.
        findViewById<View>(R.id.share_wechat_layout).setOnClickListener(this)
        findViewById<View>(R.id.share_wechat_moment_layout).setOnClickListener(this)
        findViewById<View>(R.id.share_weibo_layout).setOnClickListener(this)
        findViewById<View>(R.id.share_more_layout).setOnClickListener(this)
        findViewById<View>(R.id.share_qq_layout).setOnClickListener(this)
        findViewById<IconFontTextView>(R.id.back_icon).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.func_invite_friend).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.func_premium_plan).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.func_downloaded_materials).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.func_subscription_details).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.func_logout).setOnClickListener(this)

        findViewById<TextView>(R.id.func_premium_plan_title).text = buildPremiumPlanTitle()

        findViewById<ConstraintLayout>(R.id.func_setting).setOnClickListener(this)

        //未登录状态
        if (!SnsUtils.isLoggedIn(this)) {
            findViewById<LinearLayout>(R.id.header_not_login).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.header_login).visibility = View.GONE

            findViewById<Button>(R.id.func_login).setOnClickListener(this)
            findViewById<ConstraintLayout>(R.id.func_logout).setOnClickListener(null)
            findViewById<ConstraintLayout>(R.id.func_logout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.header_not_login).visibility = View.GONE
            findViewById<LinearLayout>(R.id.header_login).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.header_login).setOnClickListener(this)
            findViewById<Button>(R.id.func_login).setOnClickListener(null)
            findViewById<View>(R.id.bg_copy_layout).setOnClickListener(this)
            findViewById<ConstraintLayout>(R.id.func_logout).setOnClickListener(this)
            findViewById<ConstraintLayout>(R.id.func_logout).visibility = View.VISIBLE

            SnsUtils.getAvatarUrl()?.let { uri ->
                val imageView = findViewById<ImageView>(R.id.profile_icon)

                // Glide rejects loads for a destroyed activity; note that this return leaves
                // refreshProfileUi altogether, skipping the nickname and the premium section
                // below.
                if (isFinishing || isDestroyed) {
                    return
                }

                Glide.with(imageView)
                        .applyDefaultRequestOptions(RequestOptions.circleCropTransform())
                        .asBitmap()
                        .placeholder(R.drawable.cloudlib_default_avatar)
                        .load(uri)
                        .into(imageView)
            }

            // The nickname comes from the locally stored profile; with no stored profile or no
            // nickname the previous text stays.
            ProfileManager
                    .getInstance(TheApplication.getApplication())
                    ?.getProfileInfo()
                    ?.nickname
                    ?.let { name ->
                        findViewById<TextView>(R.id.profile_name).text = name
                    }
        }

        if (isPremiumUser) {
            // Set only when the purchase record yields a date, so the profile and free-event
            // fallbacks below run only in its absence.
            var validExpiredDate = false
            purchaseInfo?.let {
                if (it.isPurchased()) {
                    if (it.premiumPurchase.expireTime != 0L) {
                        findViewById<TextView>(R.id.premium_plan_expire_date).visibility = View.VISIBLE
                        val profileManager = ProfileManager.getInstance(this)
                        val user = profileManager.getProfileInfo()
                        // premiumExpireAt is in seconds and expireTime in milliseconds; e.g.
                        // expireTime 1_700_000_000_000 and premiumExpireAt 1_710_000_000 give
                        // 1_710_000_000_000, so Math.max picks the profile date.
                        val profileUserDate = (user?.premiumExpireAt ?: 0L) * 1000L
                        val date = Date(Math.max(it.premiumPurchase.expireTime, profileUserDate))
                        // Locale.US keeps the yyyy-MM-dd digits Western regardless of device
                        // locale.
                        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        findViewById<TextView>(R.id.premium_plan_expire_date).text = getString(R.string.profile_premium_final_date, formatter.format(date))

                        validExpiredDate = true
                    }
                }
            }

            // Fallback order: server profile expiry first (0 hides the date), then the free-event
            // end date; when neither applies the date view keeps whatever visibility it already
            // had.
            if (!validExpiredDate) {
                val profileManager = ProfileManager.getInstance(this)
                val user = profileManager.getProfileInfo()
                val premiumExpireAt = user?.premiumExpireAt

                if (user != null && premiumExpireAt != null) {
                    if (premiumExpireAt == 0L) {
                        findViewById<TextView>(R.id.premium_plan_expire_date).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.premium_plan_expire_date).visibility = View.VISIBLE
                        val date = Date(premiumExpireAt * 1000L)
                        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        findViewById<TextView>(R.id.premium_plan_expire_date).text = getString(R.string.profile_premium_final_date, formatter.format(date))
                    }
                } else if (AppSettings.isFreeEventPremiumActive()) {
                    findViewById<TextView>(R.id.premium_plan_expire_date).visibility = View.VISIBLE
                    val endDate = AppSettings.free_event_premium_end_date
                    // free_event_premium_end_date is passed to Date directly, so it is treated as
                    // milliseconds, unlike premiumExpireAt above.
                    val date = Date(endDate)
                    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    findViewById<TextView>(R.id.premium_plan_expire_date).text = getString(R.string.profile_premium_final_date, formatter.format(date))
                }
            }
        } else {
            // Non-premium users lose the expiry date and both member-only rows, with their
            // listeners cleared so a tap does nothing.
            findViewById<TextView>(R.id.premium_plan_expire_date).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.func_member_feedback).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.func_member_feedback).setOnClickListener(null)
            findViewById<ConstraintLayout>(R.id.func_premium_plan_manage).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.func_premium_plan_manage).setOnClickListener(null)
        }

        IabUtils.getIabPremiumMonthResult()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup failures are swallowed so onDestroy always completes after super.onDestroy.
        try {
            loginJob?.cancel()
            messageJob?.cancel()
            findViewById<View>(R.id.feedback_icon).clearAnimation()
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Most IDs are matched through com.elmevia.collagemaker.R while the rest use this
            // package's R; both must resolve to the IDs the listeners were set on.
            com.elmevia.collagemaker.R.id.back_icon -> finish()
            com.elmevia.collagemaker.R.id.func_invite_friend -> {
                // Every handler below reports a ProfileStatusEvent with the current login state
                // before acting, except back, settings, copy, feedback and share.
                shareInvite()
            }
            com.elmevia.collagemaker.R.id.func_premium_plan -> {
                showPremiumPlan()
            }
            com.elmevia.collagemaker.R.id.func_downloaded_materials -> {
                openDownloadedMaterials()
            }
            com.elmevia.collagemaker.R.id.func_subscription_details -> {
                openSubscriptionDetails()
            }
            com.elmevia.collagemaker.R.id.func_member_feedback -> {
                openMemberFeedback()
            }
            com.elmevia.collagemaker.R.id.func_logout -> {
                confirmLogout()
            }
            com.elmevia.collagemaker.R.id.func_premium_plan_manage -> {
                openPremiumPlanManage()
            }
            com.elmevia.collagemaker.R.id.func_login -> {
                showLogin()
            }
            com.elmevia.collagemaker.R.id.header_login -> {
                editAvatar()
            }
            R.id.bg_copy_layout -> {
                copyUid()
            }
            com.elmevia.collagemaker.R.id.func_setting -> {
                openPreferences()
            }
            R.id.feedback_icon -> {
                toggleFeedbackMessage()
            }
            R.id.feedback_layout -> {
                copyWechatId()
            }
            R.id.share_wechat_layout -> shareToWechat()
            R.id.share_wechat_moment_layout -> shareToMoments()
            R.id.share_weibo_layout -> shareToWeibo()
            R.id.share_qq_layout -> shareToQq()
            R.id.share_more_layout -> shareMore()
        }
    }

    private fun shareInvite() {
        // Login state is read at click time, so the event reflects the state when the user tapped.
        val status = if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_INVITE_FRIEND).report()

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // NEW_TASK is required because the chooser is started from baseContext rather than from
        // the activity itself.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val shareContent = getString(R.string.share_content)
        val appName = getString(R.string.app_name)
        // share_content is a format string whose placeholder receives the app name before the link
        // is appended.
        val shareText = String.format(shareContent, appName)
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + " http://media.picmix.example/common/redirect/picmix-track?picmix_invite")
        sendIntent.type = "text/plain"
        startActivitySafely(baseContext, sendIntent)
    }

    private fun showPremiumPlan() {
        val status = if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_PREMIUM_PLAN).report()
        // Premium users get the plan detail dialog; everyone else gets the purchase dialog, whose
        // success callback refreshes the home feed.
        if (IabUtils.isPremiumUser()) {
            supportFragmentManager?.let {
                PremiumDetailDialog().show(it, "PremiumDetailDialog")
            }
        } else {
            PremiumDialogManager.showPremiumDialog(
                66,
                99,
                "",
                SubscribeCallback(),
                true,
                supportFragmentManager
            )
        }
    }

    private fun openDownloadedMaterials() {
        val status =
            if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_DOWNLOADED_MATERIAL).report()
        StoreManagerActivity.launch(this)
    }

    private fun openSubscriptionDetails() {
        val status =
            if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_SUBSCRIPTION_DETAIL).report()
        SubscriptionDetailsActivity.launch(this)
    }

    private fun openMemberFeedback() {
        val status =
            if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_MEMBER_FEEDBACK).report()
        // Building or starting the feedback intent may throw, for example when no activity can
        // handle it; the exception is sent to Crashlytics and the screen stays open.
        try {
            val intent = HomeMenuPopup.buildFeedbackIntent(true)
            startActivity(intent)
        } catch (e: Exception) {
            CrashlyticsUtils.logException(e)
        }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.sns_confirm)
            .setMessage(R.string.cloud_setting_logout_prompt)
            .setPositiveButton(R.string.sns_logout) { _, _ ->
                val status =
                    if (SnsUtils.isLoggedIn(this@MyProfileActivity)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
                ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_LOGOUT).report()

                val profileManager = ProfileManager.getInstance(this@MyProfileActivity)
                profileManager.getProfileInfo()?.let {
                    SnsModel.signOutRequest(it.token!!, it.uid!!)
                }
                SnsUtils.logout(this@MyProfileActivity)

                // Re-renders with the logged-out header; premium state is re-read because it does
                // not depend on login.
                refreshProfileUi(IabUtils.isPremiumUser())
            }
            .setNegativeButton(R.string.cloud_cancel, null)
            .create()
            .show()
    }

    private fun openPremiumPlanManage() {
        val status =
            if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_PREMIUM_PLAN_MANAGE).report()
        PremiumPlanManager.openManagePage(this)
    }

    /**
     * Cases are tested in order and the first match wins; a user whose monthly and yearly results
     * are both 4097 sees the monthly title, and a premium user matching no specific case falls to
     * the permanent title.
     */
    private fun buildPremiumPlanTitle() =
        when {
            !IabUtils.isPremiumUser() -> {
                resources.getString(R.string.setting_premium_plan_join_premiumplan_title)
            }
            IabUtils.getIabPremiumMonthResult() == 4097 -> {
                String.format(resources.getString(R.string.setting_premium_plan_premium_plan),
                    resources.getString(R.string.setting_premium_plan_monthly))
            }
            IabUtils.getIabPremiumYearResult() == 4097 || IabUtils.getIabYearResult() == 1 -> {
                String.format(resources.getString(R.string.setting_premium_plan_premium_plan),
                    resources.getString(R.string.setting_premium_plan_yearly))
            }
            IabUtils.isPremiumUserFromBackend() -> {
                String.format(resources.getString(R.string.setting_premium_plan_premium_plan),
                    resources.getString(R.string.subscription_premiumplan_title))
            }
            AppSettings.isFreeEventPremiumActive() -> {
                String.format(resources.getString(R.string.setting_premium_plan_premium_plan),
                    resources.getString(R.string.event_free_plan_name))
            }
            else -> {
                String.format(resources.getString(R.string.setting_premium_plan_premium_plan),
                    resources.getString(R.string.setting_premium_plan_permanent))
            }
        }

    private fun editAvatar() {
        val status = if (SnsUtils.isLoggedIn(this)) ProfileStatusEvent.LoginStatus.LOGIN else ProfileStatusEvent.LoginStatus.NOT_LOGIN
        EditProfileDialogFragment().apply {
            // Set before the dialog is shown so a changed avatar or nickname is re-rendered as
            // soon as the editor closes.
            setOnDismissListener(DialogInterface.OnDismissListener {
                refreshProfileUi(IabUtils.isPremiumUser())
            })
            DialogUtils.showDialogFragment(supportFragmentManager, this, EditProfileDialogFragment::class.java.simpleName)
            ProfileStatusEvent(status, ProfileStatusEvent.ProfileAction.CLICK_AVATAR).report()
        }
    }

    private fun showLoadingDialog() {
        // The fragment is stored so hideLoadingDialog and onBackPressed can find it later.
        loadingDialog = LoadingDialogFragment.Builder()
                .setTitleRes(R.string.loading)
                .show(supportFragmentManager, "LoadingDialogFragment")
    }

    private fun hideLoadingDialog() {
        loadingDialog?.dismissSafely()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results matter; 10103 shows a QQ share toast, and any other OK result
        // shows the loading dialog that the login coroutine later dismisses.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10103) {
                ToastUtils.show(this, "QQ分享成功")
            } else {
                showLoadingDialog()
            }
        }
    }

    override fun onBackPressed() {
        // loadingDialog is never reset to null, so once a loading dialog has been shown every
        // later back press finishes the activity instead of running the default handling.
        if (loadingDialog != null) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun openPreferences() {
        val intent = Intent(this, Preference::class.java)
        startActivity(intent)
    }

    /**
     * Only a successful subscription has an effect, refreshing the home feed; both dismiss
     * callbacks are no-ops.
     */
    class SubscribeCallback : PremiumDialogManager.PremiumDialogListener {
        override fun OnSubScribeSuccess() {
            HomeFeedRepository.refresh()
        }

        override fun onSubscribeSuccessDialogDismiss() {

        }

        override fun onDialogDismiss() {

        }
    }

    /**
     * Copy user id
     */
    private fun copyUid() {
        if (SnsUtils.getUid() == 0L) {
            ToastUtils.show(this, "UID为nil")
        }
        // Copies the uid as decimal text under the clip label "uid", then confirms with a toast.
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("uid", SnsUtils.getUid().toString())
        clipboardManager.primaryClip = clip
        ToastUtils.show(this, R.string.profile_copy_uid_success)
    }

    /**
     * Built once on first share and reused by all five share targets.
     */
    private val shareContent: ShareContent by lazy {
        ShareContent().apply {
            sourceName = "#PicMix#简单实用的拼图神器 @PicMix小助手"
            title = "PicMix图片视频拼贴"
            summary = "PicMix图片视频拼贴"
            imageUrl = "https://cdn.picmix.example/liveglb/202103312100/content/resource_manage/md5_9af6a0ee79bb4a40fafb6330363620d2_.png"
            targetUrl = "http://www.picmix.example/share.html"
            type = R.drawable.ic_share_friends_logo
        }
    }

    private var messageJob: Job? = null
    /**
     * Seconds left until the timer thread triggers the next banner switch; written by both the
     * timer thread and toggleFeedbackMessage.
     */
    private var countdown = countdownSeconds
    /**
     * Which feedback channel the banner shows; copyWechatId reads it to decide between copying the
     * WeChat ID and opening the QQ group.
     */
    private var useWechatFeedback = true

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs on the main thread even though the timer thread sends the message.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            toggleFeedbackMessage()
        }
    }

    private fun toggleFeedbackMessage() {
        // Resetting here means both a manual tap on the feedback icon and the timer restart the
        // full cycle.
        countdown = countdownSeconds
        // Flip first, then render, so the first switch after start moves from WeChat to QQ.
        useWechatFeedback = !useWechatFeedback
        if (useWechatFeedback) {
            showWXFeedbackMessageFlow()
        } else {
            showQQFeedbackMessageFlow()
        }
    }

    private fun showQQFeedbackMessageFlow() {
        // Posted to the main dispatcher so the text updates run on the UI thread whichever caller
        // triggered them.
        launch(Dispatchers.Main) {
            findViewById<TextView>(R.id.profile_fans_text_content).text = getString(R.string.profile_feedback_qq_text_title)
            findViewById<TextView>(R.id.feedback_copy_text).text = getString(R.string.profile_feedback_qq_join_title)
            findViewById<TextView>(R.id.feedback_content_text).text = getString(R.string.profile_feedback_qq_content_title)
        }
    }

    private fun showWXFeedbackMessageFlow() {
        launch(Dispatchers.Main) {
            findViewById<TextView>(R.id.profile_fans_text_content).text = getString(R.string.profile_feedback_wecaht_text_title)
            findViewById<TextView>(R.id.feedback_copy_text).text = getString(R.string.profile_feedback_wecaht_join_title)
            findViewById<TextView>(R.id.feedback_content_text).text = getString(R.string.profile_feedback_wechat_content_title)
        }
    }

    private fun copyWechatId() {
        // Acts on the channel currently shown in the banner, so a tap always matches the visible
        // text.
        if (!useWechatFeedback) {
            FeedbackManager.joinQqGroup(this)
        } else {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The WeChat ID is placed on the clipboard before the group page opens, so the user
            // can paste it there.
            val clip = ClipData.newPlainText("wechatID", "picmix_001")
            clipboardManager.primaryClip = clip
            ToastUtils.show(this, R.string.profile_copy_uid_success)

            FeedbackManager.joinWeChatGroup(this)
        }
    }

    private fun shareToWechat() {
        // Each share builds a new ShareTargets and differs only in the package it targets.
        ShareTargets().shareTo(this, shareContent, ShareTargets.getWechatPackage())
    }

    private fun shareToMoments() {
        ShareTargets().shareTo(this, shareContent, ShareTargets.getWechatFriendsPackage())
    }

    private fun shareToWeibo() {
        ShareTargets().shareTo(this, shareContent, ShareTargets.getWeiboPackage())
    }

    private fun shareToQq() {
        ShareTargets().shareTo(this, shareContent, ShareTargets.getQqPackage())
    }

    private fun shareMore() {
        ShareTargets().shareTo(this, shareContent, ShareTargets.getMorePackage())
    }

    /**
     * Required by ParentActivity; nothing to hide here, since this screen drives its own loading
     * dialog.
     */
    override fun hideLoginLoading() {}

}

class LoginExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        AppLog.warn("MyProfile login exception $exception")
        // Wraps the failure in a new Throwable whose message holds the original's toString, so
        // Crashlytics receives that text but not the original stack trace.
        CrashlyticsUtils.logException(Throwable("MyProfile login exception $exception"))
    }
}
