/*
 * Shows a full-screen premium subscription offer with a yearly and a monthly plan, an endlessly
 * scrolling feature carousel, and the in-app billing flow behind them. newInstance fills the entry
 * point, material and listener before the dialog is shown. onCreate picks the two SKU ids, and
 * once views are bound a connectivity change creates a PurchasePresenter. The presenter's setup
 * callback queries prices on an IO thread, stores them in the fields below and renders them. The
 * confirm button starts a purchase, and iabListener turns the outcome into validation, analytics,
 * a success dismissal or an error dialog. Every step is reported through PremiumPlanLog, tagged
 * with entryPoint.
 */
package com.bravonex.app.home.release

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.iab.IabManager
import com.bravonex.app.iab.IabResult
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.iab.Inventory
import com.bravonex.app.iab.api.ApiService
import com.bravonex.app.iab.cache.BillingErrorDialog
import com.bravonex.app.iab.cache.BillingPresenter
import com.bravonex.app.iab.cache.PurchasePresenter
import com.bravonex.app.iab.client.BillingClientFactory
import com.bravonex.app.iab.model.Purchase
import com.bravonex.app.infoc.InfocChecker
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.release.PremiumDialogManager
import com.bravonex.app.release.PremiumEmailFragment
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.store.events.StoreUpdateEvent
import com.bravonex.baselib.bus.RxBus
import com.bravonex.baselib.bus.base.BusEvent
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.common.TaskQueue
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.dialogs.DialogTemplate08
import com.bravonex.baselib.gridlog.PremiumActivityLog
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse
import com.bravonex.baselib.support.VideoProfiles
import com.bravonex.baselib.util.AppPrefUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.util.DebugLog
import com.bravonex.baselib.util.RemoteConfig
import com.bravonex.baselib.util.event.PremiumPurchaseEvent
import com.bravonex.baselib.view.IconFontTextView
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.Timed
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Receives clicks from the plan buttons, the confirm button and the legal links through onClick,
 * and billing results through iabListener.
 */
class PremiumDlgFragment : DialogFragment(), View.OnClickListener {

    /**
     * Stays -1 until SKU details supply a discount, and is shown in the yearly promotion text by
     * applyPriceText.
     */
    private var yearlyDiscountPercent: Int = -1
    private var monthlySkuId: String? = null
    /**
     * Set in onCreate and used by reportWhenReady to measure how long prices took to become
     * available.
     */
    private var startTimeMillis: Long = 0
    /**
     * reportWhenReady sets this after its one-time report, so the load-duration event is sent at
     * most once per fragment.
     */
    private var statsReported: Boolean = false
    /**
     * Set by reportWhenReady(1) when billing setup starts.
     */
    private var firstStepDone: Boolean = false
    /**
     * Set by reportWhenReady(0) once the SKU query has returned prices.
     */
    private var secondStepDone: Boolean = false

    private var confirmButtonContent: TextView? = null
    private var confirmButtonText: TextView? = null
    private var confirmButton: View? = null
    private var loadingIcon: ImageView? = null

    /**
     * Holds the 40 ms ticker that scrolls the carousel, and is disposed in onDestroyView so the
     * ticker stops with the views.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Starts as the yearly SKU in onCreate and is passed to every PremiumPlanLog call.
     */
    private var currentSkuId: String? = null
    /**
     * Number of distinct feature items, counted before buildFeatureItems' list is doubled for the
     * carousel.
     */
    private var featureCount = 0
    /**
     * Running total of pixels requested from the carousel, growing by scrollStep each tick.
     */
    private var scrollOffset: Int = 0
    /**
     * Pixels per tick, set to a 64th of the recycler width after first layout, e.g. 1080 px wide
     * gives 16 px every 40 ms.
     */
    private var scrollStep = 0

    /**
     * 0 before any purchase, 1 after a monthly and 2 after a yearly purchase attempt;
     * showPromotionDialog(2) reads it.
     */
    private var purchaseType: Int = 0
    /**
     * Read from AppPrefUtils; for special entry points, 1 starts the yearly purchase and 2 the
     * monthly one as soon as setup succeeds.
     */
    private var promoType: Int = 0
    /**
     * Taken from the arguments (default true); when set, a finished purchase turns the user's
     * watermark preference off.
     */
    private var disableWatermark = true
    private var hdSupported = true
    /**
     * Timestamp of the latest onResume, used by onPause to add the visible interval to
     * totalViewMillis.
     */
    private var resumeTimeMillis: Long = 0
    /**
     * Sum of all resumed periods in milliseconds, reported in seconds by logViewDuration during
     * onDestroy.
     */
    private var totalViewMillis: Long = 0

    /**
     * Becomes true after the first onResume, so the network settings prompt is only offered on the
     * first resume.
     */
    private var firstResume = false
    /**
     * Main-thread scope used by setConfirmButtonLoading so that button state changes run on the UI
     * thread whichever thread calls it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Billing callbacks handed to PurchasePresenter in initIabHelper; the presenter is detached
     * and this reference cleared in onDestroy.
     */
    private var iabListener: BillingPresenter.ViewCallback? = object : BillingPresenter.ViewCallback {
        override fun onLoadingChanged(isLoading: Boolean) {}

        // Prices are queried first; then, for special entry points, promoType 1 or 2 starts a
        // purchase with no click, e.g. entryPoint 27 with promoType 1 goes straight to
        // startYearlyPurchase.
        override fun onSetupSuccess() {
            querySkuDetails()

            if (isSpecialEntry()) {
                when (promoType) {
                    1 -> startYearlyPurchase()
                    2 -> startMonthlyPurchase()
                }
            }
        }

        // A failed setup unlocks the button, shows the no-network hint, and shows and logs error
        // code -1015.
        override fun onSetupFailure() {
            setConfirmButtonLoading(false)
            setNetworkErrorHint(View.VISIBLE, "IabHelper setup error")
            showErrorDialog(-1015)
            logPurchaseFailure(-1015)
        }

        override fun onProductReady(purchase: Purchase, primaryCode: Int, secondaryCode: Int) {

        }

        // Handles a finished purchase: validates it with the server unless its class is
        // JmPurchaseV3, records the plan-specific result and analytics by SKU type, stores the
        // purchase, applies premium rules and closes the offer.
        override fun onPurchaseFinished(result: IabResult, purchase: Purchase) {
            if (!purchase.javaClass.name.contains("JmPurchaseV3")) {
                validateSubscription(purchase.originalJson, purchase.signature)
            }

            val sku = purchase.sku
            if (!TextUtils.isEmpty(sku)) {
                val pref = AppPreferences.getInstance()
                // The source is written before the PremiumActivityLog below reads it back from
                // preferences.
                pref.becamePremiumSource = entryPoint
                // The monthly branch reports plan code 2 to PremiumPurchaseEvent and plan byte 1
                // to PremiumActivityLog; the yearly branch below uses 1 and 2.
                if (IabUtils.isMonthlySubscription(sku)) {
                    IabUtils.setIabPremiumMonthResult(4097)
                    onPurchaseResult(13, true, 0)

                    // The AppsFlyer event uses the application context but is sent only while the
                    // fragment is attached to an activity.
                    activity?.let {
                        val eventValue = LinkedHashMap<String, Any>()
                        eventValue["sku"] = sku
                        eventValue.put("af_revenue", IabUtils.getSkuPrice(sku))
                        AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), "af_subscribe", eventValue)
                    }

                    PremiumPurchaseEvent.logPremiumPurchase(entryPoint, 2, AppChannelUtils.getChannel().toInt())
                    PremiumActivityLog(1.toByte(),
                            1.toByte(),
                            sku,
                            0.toByte(),
                            AppPreferences.getInstance().becamePremiumSource.toByte()).report()
                } else if (IabUtils.isYearlySubscription(sku)) {
                    IabUtils.setIabPremiumYearResult(4097)
                    onPurchaseResult(12, true, 0)

                    activity?.let {
                        val eventValue = LinkedHashMap<String, Any>()
                        eventValue["sku"] = sku
                        eventValue.put("af_revenue", IabUtils.getSkuPrice(sku))
                        AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), "af_subscribe", eventValue)
                    }

                    PremiumPurchaseEvent.logPremiumPurchase(entryPoint, 1, AppChannelUtils.getChannel().toInt())
                    PremiumActivityLog(1.toByte(),
                            2.toByte(),
                            sku,
                            0.toByte(),
                            AppPreferences.getInstance().becamePremiumSource.toByte()).report()
                }
            }

            //关闭premium弹窗、更新UI状态
            IabManager.getInstance().saveOwnedPurchase(purchase)
            // Runs after saveOwnedPurchase, so the role rules are applied once the new purchase is
            // stored.
            IabUtils.setPremiumRoleRules()
            if (disableWatermark) {
                AppPreferences.getInstance().setWatermarkUuserOp(false)
            }
            // Notifies the store and listener, hides ads and dismisses the dialog; see
            // onSubscribeSuccess.
            onSubscribeSuccess()

            // Tells PurchaseStatusLiveData observers to reload purchase state, giving the reason
            // string.
            val event = PurchaseStatusLiveData.getInstance()
            event.refreshPurchase("buy new premium")

        }

        override fun onPurchaseCompleted(result: IabResult, purchase: Purchase, primaryCode: Int, secondaryCode: Int) {

        }

        // Codes 10001 and 200000 lead to the promotion path instead of the generic error dialog;
        // every code is still passed to BillingErrorDialog and logged as a failure.
        override fun onPurchaseError(errorCode: Int, result: IabResult) {
            setConfirmButtonLoading(false)
            if(errorCode != 10001) {
                if(errorCode != 200000) {
                    showErrorDialog(errorCode)
                } else {
                    showPromotionDialog(2)
                }
            } else {
                showPromotionDialog(2)
            }
            BillingErrorDialog.showError(activity, errorCode)
            logPurchaseFailure(errorCode)
            // dialogStage was set by startYearlyPurchase (12) or startMonthlyPurchase (13), so it
            // names the purchase that failed; it stays 0 if none was started.
            if (dialogStage == 12) {
                onPurchaseResult(12, false, errorCode)
            } else if (dialogStage == 13) {
                onPurchaseResult(13, false, errorCode)
            }
        }
    }

    /**
     * Root of the inflated layout, used by selectSubscriptionPlan to find the plan buttons.
     */
    private var rootView: View? = null
    private var noNetworkHint: View? = null
    private var backButton: IconFontTextView? = null
    private var titleLabel: TextView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Width of the first carousel child, captured once on the first tick that finds a child.
     */
    private var childWidth = 0
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Created by initIabHelper and dropped in onDestroy; all purchases and the inventory query go
     * through it.
     */
    private var iabHelper: PurchasePresenter? = null
    /**
     * 12 while a yearly purchase runs and 13 while a monthly one runs, chosen by the
     * start*Purchase methods.
     */
    private var dialogStage = 0
    /**
     * SKU ids passed to queryInventory; initIabHelper appends the monthly and yearly ids.
     */
    private val skuIds = ArrayList<String>()
    private var yearlySkuId: String? = null
    /**
     * Set by newInstance from its type argument and included in every analytics event.
     */
    var sourceCode: Byte = 99
    var materialId: String? = null
    /**
     * The SKU query subscription, disposed in onDestroy.
     */
    private var subscribeDisposable: Disposable? = null

    /**
     * Currency prefixes cut from the store price strings by sanitizePrice; an empty value stops
     * refreshPriceUi from rendering.
     */
    private var monthlyCurrency = ""
    private var yearlyCurrency = ""

    /**
     * -1 means prices are not loaded yet; refreshPriceUi waits until both prices are set.
     */
    private var monthlyPrice: Float = (-1).toFloat()
    private var yearlyPrice: Float = (-1).toFloat()

    private var monthlyDiscountPercent: Int = -1

    private var extraInfo: String? = null
    /**
     * Starts false, so the first time refreshOnNetworkChangeInstance finds a network it starts
     * billing setup.
     */
    private var networkConnected: Boolean = false
    /**
     * Client used by validateSubscription to send purchase data and signature to the server.
     */
    private var subscribeService: ApiService? = null
    /**
     * True while the yearly plan is chosen; the confirm button starts the yearly purchase in that
     * case, otherwise the monthly one.
     */
    private var yearlySelected: Boolean = true
    var premiumListener: PremiumDialogManager.PremiumDialogListener? = null

    /**
     * Entry point set by newInstance; it selects the SKU set, the icon sequence and the channel
     * used in logs.
     */
    var entryPoint: Int = 0

    /**
     * Non-null only while registered, which happens between onResume and onPause.
     */
    private var connectivityReceiver : ConnectivityReceiver? = null

    /**
     * Sets the full-screen no-title style and chooses the SKU pair, which must exist before
     * initIabHelper adds them to skuIds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen)

        // BillingClientFactory supplies the API service used later for subscription validation.
        subscribeService = BillingClientFactory().create(context)

        // Special entry points (see isSpecialEntry) use the splash SKU pair from RemoteConfig; all
        // others use the regular subscription SKUs.
        if (isSpecialEntry()) {
            yearlySkuId = RemoteConfig.splash_yearly_sku
            monthlySkuId = RemoteConfig.splash_monthly_sku
        } else {
            yearlySkuId = RemoteConfig.yearly_subscription_sku
            monthlySkuId = RemoteConfig.monthly_subscription_sku
        }

        //默认选中1年
        currentSkuId = yearlySkuId
        promoType = AppPrefUtils.getPromoType()
        hdSupported = VideoProfiles.isFullHd()
        // With no arguments the watermark flag keeps its default of true.
        arguments?.let {
            disableWatermark = it.getBoolean(EXTRA_DISABLE_WATERMARK_AFTER_PURCHASE, true)
        }

        startTimeMillis = System.currentTimeMillis()
    }

    /**
     * The layout is inflated without attaching it to the container; the dialog window hosts it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_premium_dlg_cn_1, container, false)
    }

    /**
     * Views are bound before the network check, because the check can start billing whose
     * callbacks update those views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        refreshOnNetworkChangeInstance()
        setupBackKeyListener()
    }

    /**
     * Registers for connectivity changes while visible, offers Wi-Fi settings on the first resume
     * when InfocChecker reports disabled, and clears any loading spinner left from a purchase
     * flow.
     */
    override fun onResume() {
        super.onResume()
        registerConnectivityReceiver()
        if (!InfocChecker.isInfocEnabled(context) && !firstResume) {
            // Event 45 records that the network prompt was shown; event 46 records that the user
            // chose to open settings.
            PremiumPlanLog.logOperationTagged(
                    45.toByte(), entryPoint.toByte(), materialId, sourceCode, AppChannelUtils.getChannel(), currentSkuId, monthlySkuId, 1.toByte())
            showNetworkSettingsDialog()
        }
        firstResume = true
        resumeTimeMillis = System.currentTimeMillis()
        setConfirmButtonLoading(false)
    }

    /**
     * Adds this visible interval to the total and stops listening for connectivity changes until
     * the next resume.
     */
    override fun onPause() {
        super.onPause()
        totalViewMillis += System.currentTimeMillis() - resumeTimeMillis
        unregisterConnectivityReceiver()
    }

    /**
     * The positive action logs event 46 and opens Wi-Fi settings; if no activity can handle that
     * intent the exception is only logged to Crashlytics. The other button just dismisses.
     */
    private fun showNetworkSettingsDialog() {
        NetworkUtils.showNetworkDialogWithCallbacks(context, DialogInterface.OnClickListener { dialog, which ->
            PremiumPlanLog.logOperationTagged(
                    46.toByte(), entryPoint.toByte(), materialId, sourceCode, AppChannelUtils.getChannel(), currentSkuId, monthlySkuId, 1.toByte())
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            try {
                startActivity(intent)
            } catch (exception: Exception) {
                CrashlyticsUtils.logException(exception)
            }
        }, DismissOnClickListener)
    }

    /**
     * Disposing the ticker stops it from scrolling a recycler that no longer belongs to a view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (null != noNetworkHint) {
            noNetworkHint = null
        }
        if (null != backButton) {
            backButton = null
        }
        if (null != titleLabel) {
            titleLabel = null
        }

        if (null != timerDisposable) {
            timerDisposable!!.dispose()
        }
        timerDisposable = null
    }

    /**
     * Detaches the presenter, cancels the SKU query, reports total view time and drops the
     * callbacks so no billing result reaches a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (null != iabHelper) {
            iabHelper!!.detachListener()
            iabHelper = null
        }
        if (null != subscribeDisposable) {
            subscribeDisposable!!.dispose()
            subscribeDisposable = null
        }

        logViewDuration()
        iabListener = null

    }

    /**
     * Adds the SKU ids, marks step 1 for reportWhenReady, then creates the presenter and starts
     * setup; the result returns through onSetupSuccess or onSetupFailure.
     */
    private fun initIabHelper() {
        monthlySkuId?.let {
            skuIds.add(it)
        }
        yearlySkuId?.let {
            skuIds.add(it)
        }
        reportWhenReady(1)
        iabHelper = PurchasePresenter(activity, iabListener, TaskQueue())
        iabHelper?.startSetup()
    }

    // The fragment library sets the dialog's content before onActivityCreated, so the title is dropped here.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply { window?.requestFeature(Window.FEATURE_NO_TITLE) }

    /**
     * Gives the dialog window a white background, full-screen size and the PremiumDialog
     * enter/exit animations once the activity exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.PremiumDialog)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Forwards activity results to the presenter so it can finish the billing flow it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        iabHelper?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Wires clicks to onClick, makes the back arrow and cancel icon close with a listener
     * callback, and starts the carousel once the recycler has been laid out.
     */
    private fun bindViews(view: View) {
        rootView = view

        view.findViewById<View>(R.id.subscription_year_btn)?.setOnClickListener(this)
        view.findViewById<View>(R.id.subscription_month_btn)?.setOnClickListener(this)
        view.findViewById<View>(R.id.term_of_use_text)?.setOnClickListener(this)
        view.findViewById<View>(R.id.privacy_policy_text)?.setOnClickListener(this)
        view.findViewById<View>(R.id.subscription_confrim_btn)?.setOnClickListener(this)
        view.findViewById<View>(R.id.restore_btn_layout)?.setOnClickListener(this)

        val ruleText = view.findViewById<TextView>(R.id.premium_rule_text)
        ruleText?.text = getString(R.string.new_premium_payment_rule_2)


        // The spinner starts hidden; setConfirmButtonLoading toggles it together with the button
        // texts.
        val loading = view.findViewById<ImageView>(R.id.circleImageView)
        loadingIcon = loading
        loading?.visibility = View.GONE
        confirmButton = view.findViewById(R.id.subscription_confrim_btn)
        confirmButtonText = view.findViewById(R.id.subscription_confrim_btn_text)
        confirmButtonContent = view.findViewById(R.id.subscription_confrim_btn_content_text)
        backButton = view.findViewById<IconFontTextView>(R.id.title_back)
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                closeWithCallback()
            }
        })

        view.findViewById<IconFontTextView>(R.id.cancel)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                closeWithCallback()
            }
        })
        titleLabel = view.findViewById<TextView>(R.id.title_label)
        noNetworkHint = view.findViewById(R.id.premium_h5_no_network_hint)
        // The recycler's id comes from the video library's resources, not this module's.
        recyclerView = view.findViewById(com.bravonex.videolib.R.id.recycler_view)
        val recyclerViewTemp = recyclerView

        if (null != recyclerViewTemp) {
            // establish a horizontal scroll recyclerView
            val linearLayoutManager = LinearLayoutManager(recyclerViewTemp.context, LinearLayoutManager.HORIZONTAL, false)
            layoutManager = linearLayoutManager
            recyclerViewTemp.setLayoutManager(linearLayoutManager)

            // With no activity the loader is null, and the view holders then show titles without
            // images.
            val imageLoader = activity?.let { Glide.with(it) }
            val createdAdapter = PlanFeatureAdapter(imageLoader)
            // The items are doubled before being handed to the adapter; see duplicateFeatureItems.
            createdAdapter.setFeatureItems(duplicateFeatureItems(buildFeatureItems()))
            recyclerViewTemp.setAdapter(createdAdapter)

        }

        // Neither listener takes any action: touches are never intercepted and scroll callbacks
        // are ignored.
        recyclerView?.addOnItemTouchListener(IgnoreTouchListener())
        recyclerView?.addOnScrollListener(NoOpScrollListener())
        // Waits for the first layout so the recycler width is known, then removes itself so the
        // ticker is created only once.
        recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                val recyclerViewTemp = recyclerView
                if (recyclerViewTemp != null) {
                    val vto = recyclerViewTemp.viewTreeObserver
                    if (vto != null) {
                        vto.removeOnGlobalLayoutListener(this)
                    }
                }

                // Example: a 720 px wide recycler gives a step of 11 px, which at one tick per 40
                // ms scrolls about 275 px per second.
                scrollStep = recyclerView!!.width / 64

                // keep the feature list scrolling by a small step on every tick
                timerDisposable = Observable.interval(40, TimeUnit.MILLISECONDS)
                        .timeInterval()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Timed<Long>> {
                            // Ticks before the first child exists do nothing, so scrolling starts
                            // only after the adapter has bound an item.
                            recyclerView?.getChildAt(0)?.let { view ->
                                if (childWidth == 0) {
                                    childWidth = view.width
                                }
                                scrollOffset += scrollStep

                                recyclerView?.let {
                                    // The identity interpolator keeps each step's speed constant;
                                    // since the adapter reports Integer.MAX_VALUE items, the list
                                    // has no practical end to reach.
                                    it.smoothScrollBy(scrollStep, 0, ScrollInterpolator())
                                }

                            }
                        })
            }
        })
    }

    /**
     * Builds the feature cards in the order given by the icon sequence for this entry point;
     * unknown keys are skipped, and a missing context or sequence gives an empty list. For example
     * ["layout", "noad"] yields two cards.
     */
    private fun buildFeatureItems(): List<FeatureItem> {
        val featureItems = ArrayList<FeatureItem>()

        val context = context
        if (context != null) {
            val iconSequence: JSONArray? = PremiumDialogManager.getIconSequence(entryPoint)
            if (iconSequence != null) {
                for (i in 0 until iconSequence.length()) {
                    val key = iconSequence.get(i)
                    if (key == "layout") {
                        featureItems.add(FeatureItem("20000+\n" + context.resources.getString(R.string.premium_icon0), R.drawable.img_layouts_b))
                    } else if (key == "backgrounds") {
                        featureItems.add(FeatureItem("2000+\n" + context.resources.getString(R.string.premium_icon1), R.drawable.img_backgrounds_b))
                    } else if (key == "filters") {
                        featureItems.add(FeatureItem("100+\n" + context.resources.getString(R.string.premium_icon3), R.drawable.img_filters_b))
                    } else if (key == "stickers") {
                        featureItems.add(FeatureItem("300+\n" + context.resources.getString(R.string.premium_icon2), R.drawable.img_stickers_b))
                    } else if (key == "text") {
                        featureItems.add(FeatureItem(context.resources.getString(R.string.premium_icon4_title) + "\n" + context.resources.getString(R.string.premium_icon4), R.drawable.img_font_b))
                    } else if (key == "watermark") {
                        featureItems.add(FeatureItem(context.resources.getString(R.string.premium_icon5), R.drawable.img_watermark_b))
                    } else if (key == "hd") {
                        // The HD card text depends on whether the device supports full HD video.
                        if (VideoProfiles.isFullHd()) {
                            featureItems.add(FeatureItem(context.resources.getString(R.string.premium_icon6_1), R.drawable.img_hd_video_b))
                        } else {
                            featureItems.add(FeatureItem(context.resources.getString(R.string.premium_icon6), R.drawable.img_hd_video_b))
                        }
                    } else if (key == "videotime") {
                        featureItems.add(FeatureItem(context.resources.getString(R.string.premium_icon7_title) + "\n" + context.resources.getString(R.string.premium_icon7), R.drawable.img_60_sec_b))
                    } else if (key == "noad") {
                        featureItems.add(FeatureItem(context.resources.getString(R.string.premium_icon8), R.drawable.img_no_ads_b))
                    }
                }
            }
        }

        // Records the number of distinct items before the list is doubled.
        featureCount = featureItems.size

        return featureItems
    }

    /**
     * Returns the list followed by itself, e.g. [A, B] becomes [A, B, A, B]; an empty list stays
     * empty.
     */
    private fun duplicateFeatureItems(featureItems: List<FeatureItem>): List<FeatureItem> {
        val items = ArrayList(featureItems)
        items.addAll(featureItems)
        return items
    }

    /**
     * Back is handled on key-up only: it closes with a listener callback and consumes the event,
     * and every other key returns false so default handling continues.
     */
    private fun setupBackKeyListener() {
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.action == KeyEvent.ACTION_UP) {
                closeWithCallback()
                return@OnKeyListener true
            }
            false
        })
    }


    /**
     * Queries SKU details on an IO thread and returns to the main thread; a missing presenter or a
     * null inventory goes to the error path, which shows and logs -1014.
     */
    private fun querySkuDetails() {
        subscribeDisposable = Single.create(SingleOnSubscribe<Inventory> { emitter: SingleEmitter<Inventory> ->
            var inv: Inventory? = null
            iabHelper?.let {
                inv = it.queryInventory(null, skuIds)
            }
            if (null != inv) {
                emitter.onSuccess(inv!!)
            } else {
                // Skips the error signal when the subscriber has already been disposed, e.g. after
                // onDestroy.
                if (!emitter.isDisposed) {
                    emitter.onError(Throwable("inv is null"))
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Inventory> {
                    // Prices are stored only while the fragment is attached, but rendering and
                    // step 0 of reportWhenReady run either way.
                    it?.let { inv ->
                        if (isAdded) {
                            updatePrices(inv)
                        }
                    }
                    refreshPriceUi()
                    reportWhenReady(0)
                }, Consumer<Throwable> { throwable: Throwable ->
                    setConfirmButtonLoading(false)
                    setNetworkErrorHint(View.VISIBLE, "querySkuDetailAsync error")
                    showErrorDialog(-1014)

                    logPurchaseFailure(-1014)
                })
    }


    /**
     * Returns without showing anything if the fragment is detached, has no fragment manager or its
     * activity is finishing. Code -1007 gets a fixed message; any other code is appended to
     * paywall_error, e.g. -1014 is shown after that text.
     */
    private fun showErrorDialog(errorCode: Int) {
        if (isDetached) {
            return
        }

        if (fragmentManager == null) {
            return
        }

        val activity = activity as FragmentActivity?
        if (activity == null || activity.isFinishing) {
            return
        }

        var message: String?
        if (-1007 == errorCode) {
            message = "为防止会员状态丢失，请您登录账户后再购买！"
        } else {
            message = resources.getString(R.string.paywall_error) + errorCode.toString()
        }

        val builder = DialogTemplate08.Template08Builder().
                setDescription(message).
                setPositive(R.string.base_ok, DismissClickListener)

        builder.show(fragmentManager, "PremiumDlgError")
    }

    /**
     * Positive action of the error dialog; it only dismisses.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Converts store details into display values: micros are divided by one million (29,990,000
     * becomes 29.99), and the currency prefix comes from sanitizePrice. A plan missing from the
     * inventory keeps an empty currency and a price of 0.
     */
    private fun updatePrices(inv: Inventory?) {
        if (inv == null) {
            return
        }

        var yearPriceCurrency = ""
        var monthPriceCurrency = ""
        var monthPriceValue = 0.0
        var yearPriceValue = 0.0
        var priceInfo: String? = null
        if (IabUtils.hasYearlySubscription(inv)) {
            val details = inv.getSkuDetails(yearlySkuId)
            if (details != null && !TextUtils.isEmpty(details.price)) {
                val priceWithCurrency = details.price
                yearPriceCurrency = sanitizePrice(priceWithCurrency)
                yearPriceValue = details.priceAmountMicros.toDouble() / 1000000
                yearlyDiscountPercent = details.discountPercent
            }
        }

        if (IabUtils.hasMonthlySubscription(inv)) {
            val details = inv.getSkuDetails(monthlySkuId)
            if (details != null && !TextUtils.isEmpty(details.price)) {
                val priceWithCurrency = details.price
                monthPriceCurrency = sanitizePrice(priceWithCurrency)
                monthPriceValue = details.priceAmountMicros.toDouble() / 1000000
                monthlyDiscountPercent = details.discountPercent
            }
        }
        updatePriceState(monthPriceCurrency, monthPriceValue.toFloat(), yearPriceCurrency, yearPriceValue.toFloat(), priceInfo)
    }

    /**
     * Does nothing when all four values already match exactly; otherwise it stores them for
     * refreshPriceUi.
     */
    private fun updatePriceState(monthPriceCurrency: String, monthPrice: Float, yearPriceCurrency: String, yearPrice: Float, priceInfo: String?) {
        if (this.monthlyCurrency == monthPriceCurrency && this.monthlyPrice == monthPrice
                && this.yearlyCurrency == yearPriceCurrency && this.yearlyPrice == yearPrice) {
            return
        }

        this.monthlyCurrency = monthPriceCurrency
        this.monthlyPrice = monthPrice
        this.yearlyCurrency = yearPriceCurrency
        this.yearlyPrice = yearPrice
        extraInfo = priceInfo
    }

    /**
     * Dismisses and also tells the listener through onDialogDismiss.
     */
    private fun closeWithCallback() {
        dismissDialog(true)
    }

    /**
     * Returns false from interception, so carousel touches reach the child views unchanged.
     */
    private class IgnoreTouchListener : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(recyclerView: RecyclerView, e: MotionEvent): Boolean {
            return false
        }

        override fun onTouchEvent(recyclerView: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    private class NoOpScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
    }

    /**
     * Identity mapping, which gives the carousel a constant scroll speed in smoothScrollBy.
     */
    private class ScrollInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            return input
        }
    }

    /**
     * When offline it restores the button and shows a toast (only if the activity is still alive)
     * and starts nothing. Otherwise it marks a monthly purchase (type 1, stage 13), launches it
     * and logs event 13.
     */
    private fun startMonthlyPurchase() {
        if (!NetworkUtils.isNetworkAvailable()) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                setConfirmButtonLoading(false)
                ToastUtils.show3(activity, getString(R.string.base_network_unavailable))
            }
            return
        }
        purchaseType = 1
        dialogStage = 13
        iabHelper?.purchase(monthlySkuId)
        logPlanEvent(13)
    }

    /**
     * Same as the monthly path, but marks type 2 and stage 12, buys the yearly SKU and logs event
     * 12.
     */
    private fun startYearlyPurchase() {
        if (!NetworkUtils.isNetworkAvailable()) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                setConfirmButtonLoading(false)
                ToastUtils.show3(activity, getString(R.string.base_network_unavailable))
            }
            return
        }

        purchaseType = 2
        dialogStage = 12
        iabHelper?.purchase(yearlySkuId)

        logPlanEvent(12)
    }

    /**
     * Routes the clicks registered in bindViews; the legal links open in-app web pages, and the
     * plan buttons change the selection.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.bravonex.videolib.R.id.close -> {
                dismissDialog(true)
            }

            R.id.privacy_policy_text -> {
                val context = context
                if (null != context) {
                    SimpleWebViewActivity.start(context, "https://legal-docs.example/protocol/privacy.html", context.resources.getString(R.string.p_policy))
                }
            }

            // The spinner is shown before the purchase starts; the offline path, purchase errors
            // and onResume all clear it again.
            R.id.subscription_confrim_btn -> {
                setConfirmButtonLoading(true)
                if (yearlySelected) {
                    startYearlyPurchase()
                } else {
                    startMonthlyPurchase()
                }
            }

            R.id.subscription_month_btn -> selectSubscriptionPlan(false)

            R.id.subscription_year_btn -> selectSubscriptionPlan(true)

            R.id.term_of_use_text -> {
                val context = context
                if (null != context)
                    SimpleWebViewActivity.start(context, "https://legal-docs.example/protocol/terms.html", context.resources.getString(R.string.eula_text))
            }
            else -> {
            }
        }
    }

    /**
     * Loading hides the button texts, shows a linearly spinning icon and disables the button so it
     * cannot be pressed again; the other state reverses all of this. The change is posted to the
     * main scope.
     */
    private fun setConfirmButtonLoading(isLoading: Boolean) {
        scope.launch(Dispatchers.Main) {
            if (isLoading) {
                confirmButtonText?.visibility = View.GONE
                confirmButtonContent?.visibility = View.GONE
                loadingIcon?.visibility = View.VISIBLE
                val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_uniform_rotating)
                val linearInterpolator = LinearInterpolator()
                rotateAnimation.interpolator = linearInterpolator
                loadingIcon?.startAnimation(rotateAnimation)
                confirmButton?.isEnabled = false
            } else {
                loadingIcon?.clearAnimation()
                loadingIcon?.visibility = View.GONE
                confirmButtonText?.visibility = View.VISIBLE
                confirmButtonContent?.visibility = View.VISIBLE
                confirmButton?.isEnabled = true
            }
        }
    }

    /**
     * Updates the selected state of both plan buttons and their marks, then the confirm subtitle.
     * For yearly it shows the total and the monthly average, e.g. 29.99 gives "29.99" and 29.99 /
     * 12 formats as "2.5" with "#.##". For monthly it copies the month button text set by
     * applyPriceText.
     */
    private fun selectSubscriptionPlan(yearly: Boolean) {
        this.yearlySelected = yearly
        if (yearly) {
            rootView?.findViewById<View>(R.id.subscription_year_btn)?.setSelected(true)
            rootView?.findViewById<View>(R.id.subscription_month_btn)?.setSelected(false)
            rootView?.findViewById<View>(R.id.month_selected_image)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.year_selected_image)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(R.id.subscription_month_btn_text_1)?.setSelected(false)
            rootView?.findViewById<View>(R.id.subscription_year_btn_text)?.setSelected(true)
            rootView?.findViewById<View>(R.id.subscription_year_btn_text_4)?.setSelected(true)

            context?.let {
                // Before prices are loaded yearlyPrice is -1, so the subtitle is left unchanged.
                if (yearlyPrice > 0) {
                    val aftPriceDec = DecimalFormat("#.##").format(yearlyPrice)
                    val avgPrice = yearlyPrice / 12
                    val aftAvgDec = DecimalFormat("#.##").format(avgPrice)
                    confirmButtonContent?.text = it.getString(R.string.premium_confrim_btn_grade_content, yearlyCurrency + aftPriceDec, yearlyCurrency + aftAvgDec)
                }
            }
        } else {
            rootView?.findViewById<View>(R.id.subscription_year_btn)?.setSelected(false)
            rootView?.findViewById<View>(R.id.subscription_month_btn)?.setSelected(true)
            rootView?.findViewById<View>(R.id.month_selected_image)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(R.id.year_selected_image)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.subscription_month_btn_text_1)?.setSelected(true)
            rootView?.findViewById<View>(R.id.subscription_year_btn_text)?.setSelected(false)
            rootView?.findViewById<View>(R.id.subscription_year_btn_text_4)?.setSelected(false)

            confirmButtonContent?.text = view?.findViewById<TextView>(R.id.subscription_month_btn_text_1)?.text
        }
    }

    /**
     * Does nothing unless the fragment is added to a live fragment manager. Dismissing while
     * allowing state loss avoids an exception after the state has been saved. Only fromCallback =
     * true calls onDialogDismiss; the success path passes false.
     */
    private fun dismissDialog(fromCallback: Boolean) {
        if (fragmentManager == null || !isAdded || fragmentManager!!.isDestroyed) {
            return
        }
        dismissAllowingStateLoss()
        if (fromCallback) {
            val listener = premiumListener
            if (listener != null) {
                listener.onDialogDismiss()
            }
        }
    }

    /**
     * Runs after a finished purchase: posts StoreUpdateEvent, notifies the listener, hides ads
     * (the host must be a ParentActivity or the cast throws), offers the success follow-up and
     * dismisses without onDialogDismiss.
     */
    private fun onSubscribeSuccess() {
        //Subscribe success
        RxBus.getInstance().post(StoreUpdateEvent())
        val listener = premiumListener

        //Msg Callback
        if (listener != null) {
            listener.OnSubScribeSuccess()
        }

        (activity as ParentActivity).hideAd()

        showPromotionDialog(1)

        dismissDialog(false)
    }

    /**
     * Reports Integer.MAX_VALUE items once a list is set, so the carousel can scroll almost
     * endlessly; positions wrap onto the real list.
     */
    class PlanFeatureAdapter(private var imageLoader: RequestManager?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var featureItems: List<FeatureItem>? = null

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindFeatureHolder(holder as PlanFeatureViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createFeatureHolder(parent, viewType)
        }


        fun setFeatureItems(featureItems: List<FeatureItem>) {
            this.featureItems = featureItems
        }

        fun createFeatureHolder(parent: ViewGroup, viewType: Int): PlanFeatureViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.premium_plan_feature_item_b_777_bigger, parent, false)
            return PlanFeatureViewHolder(view, imageLoader)
        }

        fun bindFeatureHolder(holder: PlanFeatureViewHolder, position: Int) {
            // Position modulo size picks the item, e.g. 8 items at position 19 bind item 3; an
            // empty list binds nothing.
            val itemCount = featureItems?.size ?: 0
            val items = featureItems
            if (items != null && itemCount > 0) {
                holder.bindItem(items[position % items.size], position)
            }
        }

        override fun getItemCount(): Int {
            // A null list gives zero items; any set list, even an empty one, gives
            // Integer.MAX_VALUE.
            return if (featureItems != null) Integer.MAX_VALUE else 0
        }
    }

    /**
     * Loads the feature image from its drawable resource through Glide with a grey placeholder and
     * centre crop, sets the title, and tags the view with its adapter position.
     */
    class PlanFeatureViewHolder(view: View, private val imageLoader: RequestManager?) : RecyclerView.ViewHolder(view) {

        fun bindItem(item: FeatureItem, position: Int) {
            val imageView = itemView.findViewById<ImageView>(R.id.image_view)
            if (imageView != null && imageLoader != null) {
                val build = imageLoader.load(item.imageRes)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .placeholder(R.color.pg_grey_300)
                build.into(imageView)
            }

            val titleView = itemView.findViewById<TextView>(R.id.title)
            val title = item.title
            titleView?.text = title

            itemView.tag = position
        }


    }

    /**
     * Card text (it may contain a line break) and the drawable resource for its image.
     */
    data class FeatureItem(val title: String, val imageRes: Int)


    /**
     * Negative action of the network settings prompt; it only dismisses.
     */
    private object DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Returns only the currency part of a price string. The regex deletes everything except
     * digits, spaces, pipes, dots and commas, which leaves the numeric part; that part is then
     * removed from the original. E.g. "US$ 29.99" gives " 29.99", then "US$". An empty input is
     * returned as is.
     */
    private fun sanitizePrice(priceWithCurrency: String): String {
        var price = priceWithCurrency
        if (!TextUtils.isEmpty(priceWithCurrency)) {
            val matcher = Pattern.compile("[^0-9| \\.\\,]").matcher(priceWithCurrency)
            price = priceWithCurrency.replace(matcher.replaceAll("").toString(), "")
        }
        return price
    }

    /**
     * Sends the purchase JSON and its signature on an IO thread; results arrive on the main thread
     * in ValidateSubscribeObserver.
     */
    private fun validateSubscription(data: String, sig: String) {
        subscribeService?.let {
            it.validateSubscription(data, sig)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(ValidateSubscribeObserver())
        }
    }

    /**
     * Response codes are read but lead to no action; errors go to Crashlytics.
     */
    private class ValidateSubscribeObserver : Observer<IabValidateSubscribeResponse> {
        override fun onSubscribe(d: Disposable) {
        }

        override fun onNext(iabValidateSubscribeResponse: IabValidateSubscribeResponse) {
            if (iabValidateSubscribeResponse.code != null) {
                // the result code is read but not acted upon
                when (iabValidateSubscribeResponse.code) {
                    else -> {
                    }
                }
            }
        }

        override fun onError(throwable: Throwable) {
            CrashlyticsUtils.logException(throwable)
        }

        override fun onComplete() {
        }

    }

    /**
     * Maps roles 12, 13, 14, 51 and 52 to the same action byte, and any other role to 0. The
     * channel is sent only for entry points 3, 5, 9, 10, 11 and 34, otherwise 0xff; e.g. role 12
     * from entry 3 logs action 12 with the app channel.
     */
    private fun logPlanEvent(role: Int) {
        var action: Byte = 0
        when (role) {
            51 -> {
                action = 51
            }
            52 -> {
                action = 52
            }
            12 -> {
                action = 12
            }
            13 -> {
                action = 13
            }
            14 -> {
                action = 14
            }
        }

        val source = entryPoint.toByte()
        when (source.toInt()) {
            3, 5, 34, 9, 10, 11 -> PremiumPlanLog.logOperationTagged(
                    action, source, materialId, sourceCode, AppChannelUtils.getChannel(), currentSkuId, monthlySkuId, 1.toByte())
            else -> PremiumPlanLog.logOperationTagged(action, source, materialId, sourceCode, 0xff.toByte(), currentSkuId, monthlySkuId, 1.toByte())
        }
    }

    /**
     * Logs event 41 with the failure code as its count, and uses the same channel rule as
     * logPlanEvent.
     */
    private fun logPurchaseFailure(result: Int) {
        val source: Byte = entryPoint.toByte()
        when (source.toInt()) {
            3, 5, 34, 9, 10, 11 -> PremiumPlanLog.logOperationWithCount(
                    41.toByte(),
                    source,
                    materialId,
                    sourceCode,
                    AppChannelUtils.getChannel(),
                    currentSkuId,
                    monthlySkuId,
                    result,
                    1.toByte()
            )
            else -> PremiumPlanLog.logOperationWithCount(
                    41.toByte(),
                    source,
                    materialId,
                    sourceCode,
                    0xff.toByte(),
                    currentSkuId,
                    monthlySkuId,
                    result,
                    1.toByte()
            )
        }
    }

    /**
     * Step 1 comes from initIabHelper and step 0 from the SKU query; once both are done it logs
     * event 41 with whole seconds since onCreate, e.g. 2,700 ms is logged as 2. The flag limits
     * this to one report.
     */
    private fun reportWhenReady(step: Int) {
        if (step == 0) {
            secondStepDone = true
        } else {
            firstStepDone = true
        }

        if (secondStepDone && firstStepDone && !statsReported) {
            // The difference is cut to Int before integer division, so fractions of a second are
            // dropped.
            val duration = ((System.currentTimeMillis() - startTimeMillis).toInt()) / 1000
            PremiumPlanLog.logOperationStayed(
                    41.toByte(),
                    entryPoint.toByte(),
                    materialId,
                    sourceCode,
                    AppChannelUtils.getChannel(),
                    duration,
                    currentSkuId,
                    monthlySkuId,
                    1.toByte()
            )
            statsReported = true
        }
    }

    /**
     * Logs event 42 with the summed resumed time in whole seconds, e.g. 3.2 s plus 1.9 s gives 5.
     */
    private fun logViewDuration() {
        PremiumPlanLog.logOperationStayed(
                42.toByte(),
                entryPoint.toByte(),
                materialId,
                sourceCode,
                AppChannelUtils.getChannel(),
                (totalViewMillis / 1000).toInt(),
                currentSkuId,
                monthlySkuId,
                1.toByte()
        )
    }

    /**
     * Every dismissal through this method, by user or by purchase, also posts a plain BusEvent.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        RxBus.getInstance().post(BusEvent())
    }

    /**
     * Only the hint's visibility changes; the message argument is not shown.
     */
    private fun setNetworkErrorHint(visibility: Int, message: String) {
        noNetworkHint?.visibility = visibility
    }

    /**
     * Renders only when both currencies are non-empty and neither price is the -1 sentinel. It
     * then fills the price texts, reapplies the current selection so the confirm subtitle uses the
     * prices, and switches the header to its back icon and visible title.
     */
    private fun refreshPriceUi() {
        if (TextUtils.isEmpty(monthlyCurrency) || monthlyPrice == (-1).toFloat()) {
            return
        }

        if (TextUtils.isEmpty(yearlyCurrency) || (yearlyPrice.toDouble() == (-1).toDouble())) {
            return
        }

        applyPriceText()

        selectSubscriptionPlan(yearlySelected)
        backButton?.setText(R.string.iconfont_back)
        titleLabel?.visibility = View.VISIBLE
    }

    /**
     * Fills the yearly promotion text with the discount percent and price, the yearly plan text
     * and the monthly price text, each formatted with at most two decimals, e.g. 29.9 shows as
     * "29.9".
     */
    private fun applyPriceText() {
        val context = context ?: return
        val aftPriceDec = DecimalFormat("#.##").format(yearlyPrice)

        view?.findViewById<TextView>(R.id.subscription_year_btn_text_2)?.let {
            it.text = context.getString(R.string.premium_year_promote_777, yearlyDiscountPercent.toString(), yearlyCurrency + aftPriceDec)
        }
        view?.findViewById<TextView>(R.id.subscription_year_btn_text_4)?.let {
            it.text = context.getString(R.string.premium_year_promote_777_new, yearlyCurrency + aftPriceDec)
        }

        val aftMonthPriceDec = DecimalFormat("#.##").format(monthlyPrice)
        view?.findViewById<TextView>(R.id.subscription_month_btn_text_1)?.let {
            it.text = context.getString(R.string.premium_price_month, monthlyCurrency + aftMonthPriceDec)
        }
    }

    /**
     * Source 1 follows a successful purchase: when RemoteConfig.premiumEmail is 1 it shows
     * PremiumEmailFragment with the entry point as SOURCE. Source 2 follows certain purchase
     * errors; it returns at once after a monthly attempt and otherwise logs event 61.
     */
    private fun showPromotionDialog(source: Int) {
        when (source) {
            1 -> {
                val orderSuccessListener = DialogInterface.OnClickListener { dialog, which ->
                    if (premiumListener != null) {
                        val callback = premiumListener
                        callback!!.onSubscribeSuccessDialogDismiss()
                    }
                }
                val listener = DialogInterface.OnCancelListener {
                    if (premiumListener != null) {
                        val callback = premiumListener
                        callback!!.onSubscribeSuccessDialogDismiss()
                    }
                }
                val code = RemoteConfig.premiumEmail
                if (code == 1) {
                    val fragment = PremiumEmailFragment()
                    fragment.arguments = Bundle()
                    fragment.arguments!!.putString("SOURCE", entryPoint.toString())
                    DialogUtils.showDialog(fragmentManager, fragment, "PremiumDlgFragment_SubscribeSuccess")
                    return
                }
            }
            2 -> {
                //判断类型
                if (purchaseType == 1) {
                    // A monthly attempt (purchaseType 1) ends here, so the source 2 event below is
                    // not logged for it.
                    return
                }
                val purchaseCancelListener = DialogInterface.OnClickListener { dialog, which ->
                    PremiumPlanLog.logOperationTagged(
                            62.toByte(), entryPoint.toByte(), materialId, sourceCode, AppChannelUtils.getChannel(), currentSkuId, monthlySkuId, 1.toByte())
                    when (purchaseType) {
                        0 -> {
                        }
                        1 -> startMonthlyPurchase()
                        2 -> startYearlyPurchase()
                        else -> {
                        }
                    }
                }
                val cancelListener = DialogInterface.OnCancelListener {
                    PremiumPlanLog.logOperationTagged(
                            63.toByte(), entryPoint.toByte(), materialId, sourceCode, AppChannelUtils.getChannel(), currentSkuId, monthlySkuId, 1.toByte())
                }
            }
            else -> DebugLog.d("popupPremiumPromotion get unknown type = $source")
        }
        if (source == 2) {
            PremiumPlanLog.logOperationTagged(
                    61.toByte(), entryPoint.toByte(), materialId, sourceCode, AppChannelUtils.getChannel(), currentSkuId, monthlySkuId, 1.toByte())
        }


    }

    /**
     * Creates and registers only one receiver at a time, on the activity for CONNECTIVITY_ACTION.
     */
    private fun registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = ConnectivityReceiver()
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            activity?.registerReceiver(connectivityReceiver, filter)
        }
    }

    /**
     * Without an activity the reference is kept, so registerConnectivityReceiver will not create a
     * second receiver.
     */
    private fun unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            activity?.let {
                it.unregisterReceiver(connectivityReceiver)
                connectivityReceiver = null
            }
        }
    }

    /**
     * Inner class so it can call the fragment's refresh method on each connectivity broadcast.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                refreshOnNetworkChangeInstance()
            }
        }
    }

    /**
     * Acts only when availability changes: a change from offline to online starts billing setup. A
     * fragment opened offline therefore waits until the network returns before it queries prices.
     */
    private fun refreshOnNetworkChangeInstance() {
        val connected = NetworkUtils.isNetworkAvailable()
        if (this.networkConnected != connected) {
            this.networkConnected = connected

            initIabHelper()
        }
    }


    private fun onPurchaseResult(role: Int, success: Boolean, purchaseErrorCode: Int) {
    }

    //是否支持指定入口
    private fun isSpecialEntry() : Boolean{

        // Entry points 27 and 16 to 21 use the splash SKUs and may start a purchase automatically;
        // all others return false.
        when(entryPoint) {
            27 -> {
                return true
            }
            16,
            17,
            18,
            19,
            20,
            21 -> {
                return true
            }
        }

        return false
    }

    companion object {

        /**
         * Argument key for the watermark flag that onCreate reads.
         */
        private const val EXTRA_DISABLE_WATERMARK_AFTER_PURCHASE = "PremiumDlgFragment.DisableWatermarkAfterPurchase"

        /**
         * Copies the caller's values onto the fragment: source becomes entryPoint, type becomes
         * sourceCode, and the listener is set only if non-null. The watermark flag travels in the
         * arguments for onCreate.
         */
        fun newInstance(source: Byte, type: Byte, materialId: String,
                        listener: PremiumDialogManager.PremiumDialogListener?, fragmentMgr: FragmentManager,
                        disableWatermarkAfterPurchase: Boolean): PremiumDlgFragment {
            val fragment = PremiumDlgFragment()

            listener?.let {
                fragment.premiumListener = listener
            }

            fragment.entryPoint = source.toInt()
            fragment.materialId = materialId

            fragment.sourceCode = type

            val args = Bundle()
            args.putBoolean(EXTRA_DISABLE_WATERMARK_AFTER_PURCHASE, disableWatermarkAfterPurchase)
            fragment.arguments = args
            return fragment
        }

    }

}
