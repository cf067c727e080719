/*
 * Shows a subscription paywall as a dialog. It loads the monthly and yearly subscription prices
 * from the billing layer and runs the purchase when the user picks a plan. Control starts in
 * onViewCreated, where the network check calls initBilling; that fills skuList and starts a
 * PurchasePresenter, whose setup callback queries the inventory off the main thread and binds the
 * prices when the result comes back. A successful purchase arrives through billingListener, which
 * sends it for server validation, records premium state, logs analytics and closes the dialog
 * without the user-dismiss callback. The timing fields feed two reports: the load time, sent once
 * both loading steps are marked, and the visible time, summed over resume/pause pairs and sent on
 * destroy.
 */
package com.bravonex.app.home.release

import android.app.Dialog
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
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
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.store.events.StoreUpdateEvent
import com.bravonex.baselib.bus.RxBus
import com.bravonex.baselib.bus.base.BusEvent
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.common.TaskQueue
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.dialogs.DialogTemplate08
import com.bravonex.baselib.gridlog.PremiumActivityLog
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.prefs.GlobalPrefManager
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse
import com.bravonex.baselib.support.VideoProfiles
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CommonCloudConfigUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.util.RemoteConfig
import com.bravonex.baselib.util.event.PremiumPurchaseEvent
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.regex.Pattern

/**
 * Acts as its own click listener for the plan buttons and legal links. Callers build it through
 * Factory.newInstance so that productType, source, materialId, dialogType and the watermark flag
 * are set before onCreate reads them.
 */
class CustomPremiumDlgFragment : DialogFragment(), View.OnClickListener {

    /**
     * Only cleared, by clearCache from onDestroyView; nothing in this class fills it.
     */
    private var cache: HashMap<*, *>? = null
    private var rootView: View? = null
    private var iabHelper: PurchasePresenter? = null
    /**
     * Receives onDialogDismiss when the user closes the dialog and OnSubScribeSuccess after a
     * purchase; when it is null, both events are dropped.
     */
    var callback: PremiumDialogManager.PremiumDialogListener? = null
    /**
     * Chooses the SKU set and the automatic purchase through isSpecialType, and goes into every
     * report as a byte, so values above 127 wrap when converted.
     */
    var productType: Int = 0
    /**
     * Stays 99 until newInstance overwrites it; it is passed unchanged to every log call.
     */
    var source: Byte = 99
    var materialId: String? = null
    private var networkReceiver: NetworkChangeReceiver? = null
    private var subscribeDisposable: Disposable? = null
    private var monthlyPrice = ""
    private var yearlyPrice = ""
    /**
     * -1 means the price has not loaded yet; tryBindPrices waits until both values differ from it.
     */
    private var monthlyPriceValue = -1f
    private var yearlyPriceValue = -1f
    private var extraInfo: String? = null
    private var monthlyTrialDays = -1
    private var yearlyTrialDays = -1
    private var networkAvailable = false
    private var validateApi: ApiService? = null
    private var yearlySku: String? = null
    private var monthlySku: String? = null
    private var currentSku: String? = null
    /**
     * 0 means no plan picked, 1 monthly and 2 yearly; purchaseMonthly and purchaseYearly set it.
     */
    private var selectedPlan = 0
    /**
     * Read once in onCreate. For the special product types, 1 starts the yearly purchase and 2 the
     * monthly one as soon as billing setup succeeds.
     */
    private var deviceLevel = 0
    private var trialEnabled = true
    /**
     * Set in onCreate; markLoaded measures the loading time from it.
     */
    private var startTimeMillis: Long = 0
    private var overlayView: View? = null
    /**
     * 12 for yearly and 13 for monthly; onPurchaseError uses it to tell which plan failed.
     */
    private var purchaseType = 0
    /**
     * Sum of all visible stretches, grown in onPause by the time since the last onResume; for
     * example 3000 ms and then 4500 ms give 7500.
     */
    private var totalDurationMs: Long = 0
    private var resumeTimeMs: Long = 0
    /**
     * Becomes true after the first onResume, so the no-network prompt there can appear only once
     * per instance.
     */
    private var hasLoggedShow = false
    /**
     * dataLoaded is set when the inventory arrives, skuLoaded when initBilling runs, and
     * durationReported once the load time is sent; together they make that report fire a single
     * time.
     */
    private var dataLoaded = false
    private var skuLoaded = false
    private var durationReported = false
    /**
     * Selects the title, the image and which buttons appear in bindViews and bindPriceText; 0
     * keeps the layout's defaults.
     */
    private var dialogType = 0
    private var dismissedByUser = false
    /**
     * Read from the arguments in onCreate, defaulting to true; when it is true, a finished
     * purchase turns the watermark preference off.
     */
    private var disableWatermark = true
    private var viewDisposable: Disposable? = null

    /**
     * SKU ids passed to queryInventory; initBilling appends the monthly id first, then the yearly
     * one.
     */
    private val skuList = ArrayList<String>()
    /**
     * Nulled in onDestroy, right after the presenter's listener is detached.
     */
    private var billingListener: BillingPresenter.ViewCallback? = object : BillingPresenter.ViewCallback {
        // Price lookup starts as soon as billing is ready. For special product types the purchase
        // flow also launches right away, without waiting for a click; a device level other than 1
        // or 2 starts none.
        override fun onSetupSuccess() {
            queryProductDetails()
            if (isSpecialType) {
                if (deviceLevel == 1) {
                    purchaseYearly()
                } else if (deviceLevel == 2) {
                    purchaseMonthly()
                }
            }
        }

        // A setup failure shows and logs code -1015; the dialog stays open with no prices.
        override fun onSetupFailure() {
            setOverlayVisibility(View.VISIBLE, "IabHelper setup error")
            showErrorDialog(-1015)
            logPaymentEvent(-1015)
        }

        override fun onProductReady(purchase: Purchase, primaryCode: Int, secondaryCode: Int) = Unit

        // Server validation is started first, and the local steps below do not wait for its reply.
        // The SKU picks the branch: monthly ids record result 0x1001 with plan code 13, yearly ids
        // the same result with 12. An empty SKU skips the analytics but still stores the purchase.
        override fun onPurchaseFinished(iabResult: IabResult, purchase: Purchase) {
            val json = purchase.originalJson
            val sig = purchase.signature
            verifySubscription(json, sig)
            val sku = purchase.sku
            if (!TextUtils.isEmpty(sku)) {
                val p = AppPreferences.getInstance()
                p.becamePremiumSource = productType
                if (IabUtils.isMonthlySubscription(sku)) {
                    IabUtils.setIabPremiumMonthResult(0x1001)
                    this@CustomPremiumDlgFragment.onPurchaseFinished(13, true, 0)
                    if (activity != null) {
                        // The revenue event goes to the attribution library only while the
                        // fragment is attached; the premium logs after it are sent either way.
                        val params: MutableMap<String, Any?> = linkedMapOf()
                        params["sku"] = sku
                        params["af_revenue"] = IabUtils.getSkuPrice(sku)
                        AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), "af_subscribe", params)
                    }
                    PremiumPurchaseEvent.logPremiumPurchase(productType, 2, AppChannelUtils.getChannel().toInt())
                    PremiumActivityLog(1, 1, sku, 0, AppPreferences.getInstance().becamePremiumSource.toByte()).report()
                } else if (IabUtils.isYearlySubscription(sku)) {
                    IabUtils.setIabPremiumYearResult(0x1001)
                    this@CustomPremiumDlgFragment.onPurchaseFinished(12, true, 0)
                    if (activity != null) {
                        val params: MutableMap<String, Any?> = linkedMapOf()
                        params["sku"] = sku
                        params["af_revenue"] = IabUtils.getSkuPrice(sku)
                        AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), "af_subscribe", params)
                    }
                    PremiumPurchaseEvent.logPremiumPurchase(productType, 1, AppChannelUtils.getChannel().toInt())
                    PremiumActivityLog(1, 2, sku, 0, AppPreferences.getInstance().becamePremiumSource.toByte()).report()
                }
            }
            // The purchase is stored and the premium rules recomputed before onSubscribeSucceeded
            // runs its callbacks and closes the dialog.
            IabManager.getInstance().addPurchase(purchase)
            IabUtils.setPremiumRoleRules()
            if (disableWatermark) {
                AppPreferences.getInstance().setWatermarkUuserOp(false)
            }
            onSubscribeSucceeded()
            PurchaseStatusLiveData.getInstance().refreshPurchase("buy new premium")
        }

        // Codes 10001 and 200000 skip this fragment's own error dialog, but
        // BillingErrorDialog.showError and the payment log run for every code. The plan passed on
        // comes from purchaseType; if no plan was started (0), nothing is forwarded.
        override fun onPurchaseError(error: Int, result: IabResult) {
            if (error != 10001 && error != 200000) {
                showErrorDialog(error)
            }
            BillingErrorDialog.showError(activity, error)
            logPaymentEvent(error)
            if (purchaseType == 12) {
                this@CustomPremiumDlgFragment.onPurchaseFinished(12, false, error)
            } else if (purchaseType == 13) {
                this@CustomPremiumDlgFragment.onPurchaseFinished(13, false, error)
            }
        }

        override fun onPurchaseCompleted(iabResult: IabResult, purchase: Purchase, primaryCode: Int, secondaryCode: Int) = Unit

        override fun onLoadingChanged(isLoading: Boolean) = Unit
    }

    /**
     * Picks the SKU pair: special product types use the splash SKUs from RemoteConfig and the rest
     * use the regular subscription SKUs. currentSku starts as the yearly id. The arguments are
     * read here, so newInstance must store them before the fragment is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        validateApi = BillingClientFactory().create(context)
        if (isSpecialType) {
            yearlySku = RemoteConfig.splash_yearly_sku
            monthlySku = RemoteConfig.splash_monthly_sku
        } else {
            yearlySku = RemoteConfig.yearly_subscription_sku
            monthlySku = RemoteConfig.monthly_subscription_sku
        }
        currentSku = yearlySku
        deviceLevel = CommonCloudConfigUtils.deviceLevel()
        trialEnabled = VideoProfiles.isFullHd()
        arguments?.let {
            disableWatermark = it.getBoolean(KEY_DISABLE_WATERMARK_AFTER_PURCHASE, true)
        }
        startTimeMillis = System.currentTimeMillis()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.custom_premium_dialog, container, false)
    }

    /**
     * Outside touches do not cancel the dialog; closing goes through the close button or the back
     * key, both via dismissDialog. When the network is up, refreshNetworkState here is what first
     * starts billing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCanceledOnTouchOutside(false)
        bindViews(view)
        refreshNetworkState()
        setupBackKey()
    }

    /**
     * The receiver is registered on every resume and removed in onPause, so network changes are
     * followed only while the dialog is visible. If InfocChecker.check fails on the first resume,
     * event 45 is logged and the network settings prompt is shown.
     */
    override fun onResume() {
        super.onResume()
        registerNetworkReceiver()
        if (!InfocChecker.check(context) && !hasLoggedShow) {
            PremiumPlanLog.logOperationTagged(45, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), currentSku, monthlySku, 1)
            showNetworkSettings()
        }
        hasLoggedShow = true
        resumeTimeMs = System.currentTimeMillis()
    }

    /**
     * Adds this visible stretch to totalDurationMs before the receiver is removed.
     */
    override fun onPause() {
        super.onPause()
        totalDurationMs += System.currentTimeMillis() - resumeTimeMs
        unregisterNetworkReceiver()
    }

    /**
     * The positive button logs event 46 and opens Wi-Fi settings; if no activity handles that
     * intent, the exception is only recorded. The other button just dismisses the prompt.
     */
    private fun showNetworkSettings() {
        NetworkUtils.showNetworkDialogWithCallbacks(context, DialogInterface.OnClickListener { _, _ ->
            PremiumPlanLog.logOperationTagged(46, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), currentSku, monthlySku, 1)
            val intent = Intent("android.settings.WIFI_SETTINGS")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                CrashlyticsUtils.logException(e)
            }
        }, CancelDismissListener)
    }

    /**
     * Releases the view-scoped disposable and clears cache along with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        overlayView?.let {
            overlayView = null
        }
        viewDisposable?.dispose()
        viewDisposable = null
        clearCache()
    }

    /**
     * Tears down the billing presenter and the pending inventory query, then sends the total
     * visible time.
     */
    override fun onDestroy() {
        super.onDestroy()
        iabHelper?.let {
            it.detachListener()
            iabHelper = null
        }
        subscribeDisposable?.let {
            it.dispose()
            subscribeDisposable = null
        }
        reportDuration()
        billingListener = null
    }

    /**
     * Marks the SKU step as loaded before setup starts; onInventoryLoaded marks the inventory step
     * later. The presenter is given billingListener, so the setup result arrives in onSetupSuccess
     * or onSetupFailure.
     */
    private fun initBilling() {
        monthlySku?.let { skuList.add(it) }
        yearlySku?.let { skuList.add(it) }
        markLoaded(1)
        iabHelper = PurchasePresenter(activity as Activity?, billingListener, TaskQueue())
        iabHelper?.startSetup()
    }

    // The fragment library sets the dialog's content before onActivityCreated, so the title is dropped here.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply { window?.requestFeature(Window.FEATURE_NO_TITLE) }

    /**
     * Gives the window a transparent background, so only the inflated layout's own drawing shows.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
    }

    /**
     * Hands the billing flow's activity result to the presenter, which reports the outcome through
     * billingListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        iabHelper?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Static texts are set first, then dialogType picks the variant. 1 swaps in the trial A title
     * and content; 2 hides the monthly button and uses the trial B title; 3 to 7 hide the monthly
     * button and show a title and image for that type. Without a context none of these texts
     * change, but the close button is still wired.
     */
    private fun bindViews(rootView: View?) {
        this.rootView = rootView
        rootView?.findViewById<View>(R.id.subscription_year_btn)?.setOnClickListener(this)
        this.rootView?.findViewById<View>(R.id.subscription_month_btn)?.setOnClickListener(this)
        this.rootView?.findViewById<View>(R.id.term_of_use_text)?.setOnClickListener(this)
        this.rootView?.findViewById<View>(R.id.privacy_policy_text)?.setOnClickListener(this)
        val ctx = context
        if (ctx != null) {
            this.rootView?.findViewById<TextView>(R.id.subscription_year_btn_text_2)?.text =
                ctx.getString(R.string.premium_subtitle1, " ")
            this.rootView?.findViewById<TextView>(R.id.subscription_month_btn_text_1)?.text =
                "   /" + ctx.getString(R.string.premium_perMonth)
            this.rootView?.findViewById<TextView>(R.id.subscription_year_btn_text_7)?.text =
                ctx.getString(R.string.custom_premium_dialog_world_warped_button)
            // btn_group is hidden here and again in bindPriceText once prices arrive.
            this.rootView?.findViewById<TextView>(R.id.subscription_year_btn_text_1)?.visibility = View.GONE
            this.rootView?.findViewById<View>(R.id.month_try_btn_text_2)?.visibility = View.GONE
            this.rootView?.findViewById<View>(R.id.btn_group)?.visibility = View.GONE

            when (dialogType) {
                1 -> {
                    rootView?.findViewById<TextView>(R.id.title)?.let {
                        it.text = context?.resources?.getString(R.string.text_free_trial_dialog_a_title)
                    }
                    rootView?.findViewById<TextView>(com.facebook.R.id.content)?.let {
                        it.text = context?.resources?.getString(R.string.text_free_trial_dialog_a_content)
                    }
                }
                2 -> {
                    rootView?.findViewById<View>(R.id.subscription_month_btn)?.visibility = View.GONE
                    rootView?.findViewById<TextView>(R.id.title)?.text = context?.resources?.getString(R.string.text_free_trial_dialog_b_title)
                    // Re-applies the title's current text.
                    rootView?.findViewById<TextView>(R.id.title)?.let {
                        it.text = it.text
                    }
                }
                3, 4, 5, 7 -> {
                    rootView?.findViewById<View>(R.id.subscription_month_btn)?.visibility = View.GONE
                    rootView?.findViewById<ImageView>(com.bravonex.cloudlib.R.id.imageView)?.let { iv ->
                        val localResId = getImageResForType(dialogType)
                        val remote = getImageUrlForType(dialogType)
                        if (remote.isNotEmpty()) {
                            val req = Glide.with(iv).load(remote).placeholder(localResId)
                            req.centerCrop().into(iv)
                        } else {
                            iv.setImageResource(localResId)
                        }
                    }
                    rootView?.findViewById<TextView>(R.id.title)?.text = getTitleForType(dialogType)
                    rootView?.findViewById<TextView>(R.id.title)?.let {
                        it.text = it.text
                    }
                }
                6 -> {
                    rootView?.findViewById<View>(R.id.subscription_month_btn)?.visibility = View.GONE
                    rootView?.findViewById<ImageView>(com.bravonex.cloudlib.R.id.imageView)?.setImageResource(getImageResForType(dialogType))
                    rootView?.findViewById<TextView>(R.id.title)?.text = getTitleForType(dialogType)
                    rootView?.findViewById<TextView>(R.id.title)?.let {
                        it.text = it.text
                    }
                }
            }
        }

        rootView?.findViewById<View>(R.id.closeBtn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@CustomPremiumDlgFragment.dismissDialog()
            }
        })
    }

    /**
     * Acts only on the key-up of back, so one press closes the dialog once. Returning true keeps
     * the dialog's default back handling from also running; other keys fall through.
     */
    private fun setupBackKey() {
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismissDialog()
                return@OnKeyListener true
            }
            false
        })
    }

    /**
     * queryInventory runs on the io scheduler and the result is handled on the main thread. A
     * missing presenter or a null inventory becomes an error, unless the subscription has already
     * been disposed.
     */
    private fun queryProductDetails() {
        subscribeDisposable = Single.create(SingleOnSubscribe<Inventory> { emitter ->
            val inventory = if (iabHelper != null) iabHelper!!.queryInventory(null, skuList) else null
            if (inventory != null) {
                emitter.onSuccess(inventory)
            } else if (!emitter.isDisposed) {
                emitter.onError(Throwable("inv is null"))
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Inventory> { result ->
            onInventoryLoaded(result)
        }, Consumer<Throwable> { error -> onQueryError(error) })
    }

    /**
     * Prices are applied only while the fragment is attached, but tryBindPrices and markLoaded(0)
     * run either way, so the load-time report can fire after detachment.
     */
    private fun onInventoryLoaded(inv: Inventory) {
        if (isAdded) {
            applySkuDetails(inv)
        }
        tryBindPrices()
        markLoaded(0)
    }

    /**
     * Code -1014 marks a failed price query; it is shown and logged the same way as setup
     * failures.
     */
    private fun onQueryError(error: Throwable) {
        setOverlayVisibility(View.VISIBLE, "querySkuDetailAsync error")
        showErrorDialog(-1014)
        logPaymentEvent(-1014)
    }

    /**
     * The message is the paywall_error text with the code appended, for example that text followed
     * by -1014. Nothing is shown when the fragment is detached, the fragment manager is missing or
     * the activity is finishing.
     */
    private fun showErrorDialog(code: Int) {
        if (isDetached) return
        if (fragmentManager == null) return
        if (activity != null && !activity!!.isFinishing) {
            val msg = resources.getString(R.string.paywall_error) + code.toString()
            DialogTemplate08.Template08Builder()
                .setDescription(msg)
                .setPositive(R.string.base_ok, OkDismissListener)
                .show(fragmentManager!!, "PremiumDlgError")
        }
    }

    /**
     * Each plan is filled only when the inventory reports that subscription and its details carry
     * a price text. Micros become units by dividing by 1,000,000, so 4990000 gives 4.99. A missing
     * plan yields an empty text and 0, and tryBindPrices then waits because the text is empty.
     */
    private fun applySkuDetails(inventory: Inventory?) {
        if (inventory == null) return
        val yearlyDetails = if (IabUtils.hasYearlySubscription(inventory)) inventory.getSkuDetails(yearlySku) else null
        val yearlyPriceText: String
        val yearly: Double
        if (yearlyDetails != null && !TextUtils.isEmpty(yearlyDetails.price)) {
            yearlyPriceText = extractPrice(yearlyDetails.price)
            yearly = yearlyDetails.priceAmountMicros.toDouble() / 1000000
            yearlyTrialDays = yearlyDetails.trialDays
        } else {
            yearly = 0.0
            yearlyPriceText = ""
        }

        val monthlyDetails = if (IabUtils.hasMonthlySubscription(inventory)) inventory.getSkuDetails(monthlySku) else null
        val monthlyPriceText: String
        val monthly: Double
        if (monthlyDetails != null && !TextUtils.isEmpty(monthlyDetails.price)) {
            monthlyPriceText = extractPrice(monthlyDetails.price)
            monthly = monthlyDetails.priceAmountMicros.toDouble() / 1000000
            monthlyTrialDays = monthlyDetails.trialDays
        } else {
            monthly = 0.0
            monthlyPriceText = ""
        }

        updatePrices(monthlyPriceText, monthly.toFloat(), yearlyPriceText, yearly.toFloat(), null)
    }

    /**
     * Returns without change when all four values match the stored ones; otherwise the four values
     * and extraInfo are replaced together.
     */
    private fun updatePrices(monthlyPriceText: String, monthlyPriceValue: Float, yearlyPriceText: String, yearlyPriceValue: Float, extraInfo: String?) {
        if (monthlyPrice == monthlyPriceText && this.monthlyPriceValue == monthlyPriceValue && yearlyPrice == yearlyPriceText && this.yearlyPriceValue == yearlyPriceValue) {
            return
        }
        monthlyPrice = monthlyPriceText
        this.monthlyPriceValue = monthlyPriceValue
        yearlyPrice = yearlyPriceText
        this.yearlyPriceValue = yearlyPriceValue
        this.extraInfo = extraInfo
    }

    /**
     * When offline, it only shows a toast and returns, leaving selectedPlan and purchaseType
     * unchanged. Otherwise the plan codes are set before the presenter starts the flow, so
     * onPurchaseError can tell which plan failed.
     */
    private fun purchaseYearly() {
        if (!NetworkUtils.isNetworkAvailable()) {
            val act = activity
            if (act != null && !act.isFinishing) {
                ToastUtils.show3(act, getString(R.string.base_network_unavailable))
            }
            return
        }
        selectedPlan = 2
        purchaseType = 12
        iabHelper?.purchase(yearlySku)
        reportPageEvent(12)
    }

    /**
     * Mirrors purchaseYearly with the monthly codes: selectedPlan 1 and purchaseType 13.
     */
    private fun purchaseMonthly() {
        if (!NetworkUtils.isNetworkAvailable()) {
            val act = activity
            if (act != null && !act.isFinishing) {
                ToastUtils.show3(act, getString(R.string.base_network_unavailable))
            }
            return
        }
        selectedPlan = 1
        purchaseType = 13
        iabHelper?.purchase(monthlySku)
        reportPageEvent(13)
    }

    /**
     * The yearly button does not buy here; it opens another premium dialog through
     * showPremiumDialog. The monthly button buys directly, and the legal links open in-app web
     * pages.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.bravonex.videolib.R.id.close -> dismissSelf(true)
            R.id.privacy_policy_text -> {
                val ctx = context
                ctx?.let {
                    SimpleWebViewActivity.start(it, "https://app.example/protocol/privacy.html", it.resources.getString(R.string.p_policy))
                }
            }
            R.id.subscription_month_btn -> purchaseMonthly()
            R.id.subscription_year_btn -> showPremiumDialog()
            R.id.term_of_use_text -> {
                val ctx = context
                ctx?.let {
                    SimpleWebViewActivity.start(it, "https://app.example/protocol/terms.html", it.resources.getString(R.string.eula_text))
                }
            }
        }
    }

    /**
     * Passes an EmptyCallback, so the second dialog's events never reach this fragment's callback.
     * The operation log is sent even when no activity is attached.
     */
    fun showPremiumDialog() {
        val act = activity
        if (act != null) {
            val cb = EmptyCallback()
            val fm = act.supportFragmentManager
            PremiumDialogManager.showPremiumDialog(56, 6, "", cb, false, fm)
        }
        PremiumPlanLog.logOperation(11, 56, "", 6)
    }

    /**
     * Does nothing when the fragment is detached or the fragment manager is missing or destroyed.
     * With notify true it records a user dismissal and tells callback; a successful purchase calls
     * it with false, so onDialogDismiss is not sent then.
     */
    private fun dismissSelf(notify: Boolean) {
        if (fragmentManager == null || !isAdded) return
        if (fragmentManager!!.isDestroyed) return
        dismissAllowingStateLoss()
        if (notify) {
            dismissedByUser = true
            callback?.onDialogDismiss()
        }
    }

    private fun dismissDialog() = dismissSelf(true)

    /**
     * The host activity must be a ParentActivity; the cast throws otherwise, including when the
     * fragment is detached. The order is: store update event, success callback, ad hide, promotion
     * hook, then dismissal.
     */
    private fun onSubscribeSucceeded() {
        RxBus.getInstance().post(StoreUpdateEvent())
        callback?.OnSubScribeSuccess()
        (activity as ParentActivity).hideAd()
        showPromotionDialog(1)
        dismissSelf(false)
    }

    /**
     * Sends the signed purchase data for server validation off the main thread; without an
     * ApiService the step is skipped.
     */
    private fun verifySubscription(signedData: String?, signature: String?) {
        val api = validateApi ?: return
        api.validateSubscription(signedData, signature)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(ValidateObserver())
    }

    private class ValidateObserver : Observer<Any> {
        override fun onSubscribe(d: Disposable) = Unit
        override fun onNext(resp: Any) = handleValidateResponse(resp as IabValidateSubscribeResponse)
        /**
         * Validation failures are only recorded in the crash log and do not undo the local
         * purchase steps.
         */
        override fun onError(e: Throwable) = CrashlyticsUtils.logException(e)
        override fun onComplete() = Unit
        private fun handleValidateResponse(resp: IabValidateSubscribeResponse) {
            if (resp.code != null) {
                val code = resp.code
                if (code != null) {
                    code.toInt()
                }
            }
        }
    }

    // Keeps only the currency part of a formatted price.
    private fun extractPrice(priceText: String): String {
        // Keeps only digits, spaces, dots, commas and '|' to get the number, then removes that
        // number from the original text. For example, "$4.99" gives "4.99", and removing that
        // leaves "$". Empty input returns "".
        return if (!TextUtils.isEmpty(priceText)) priceText.replace(Pattern.compile("[^0-9| \\.\\,]").matcher(priceText).replaceAll("").toString(), "", false) else ""
    }

    /**
     * Does nothing while overlayView is null.
     */
    private fun setOverlayVisibility(visibility: Int, message: String) {
        overlayView?.let {
            overlayView?.visibility = visibility
        }
    }

    /**
     * Binds only when both plans have a price text and a value other than -1, which happens after
     * applySkuDetails has filled both from the inventory.
     */
    private fun tryBindPrices() {
        if (TextUtils.isEmpty(monthlyPrice) || monthlyPriceValue == -1f) return
        if (TextUtils.isEmpty(yearlyPrice) || yearlyPriceValue == -1f) return
        bindPriceText()
    }

    /**
     * The monthly label joins the currency and the number: "$" and 4.99 formatted with "#.##" give
     * "$4.99", and a whole 5.0 prints as "5". Titles are set again for types 2 to 7, here
     * including 6.
     */
    private fun bindPriceText() {
        val ctx = context ?: return
        DecimalFormat("#.##").format(yearlyPriceValue.toDouble())
        view?.findViewById<View>(R.id.btn_group)?.visibility = View.GONE
        val monthlyValueText = DecimalFormat("#.##").format(monthlyPriceValue.toDouble())
        view?.findViewById<TextView>(R.id.subscription_month_btn_text_1)?.text =
            ctx.getString(R.string.premium_price_month, "$monthlyPrice$monthlyValueText")
        view?.findViewById<View>(R.id.subscription_month_btn_text_2)?.visibility = View.GONE
        when (dialogType) {
            2 -> {
                rootView?.findViewById<TextView>(R.id.title)?.text = context?.resources?.getString(R.string.text_free_trial_dialog_b_title)
                rootView?.findViewById<TextView>(R.id.title)?.let {
                    it.text = it.text
                }
            }
            3, 4, 5, 6, 7 -> {
                rootView?.findViewById<TextView>(R.id.title)?.text = getTitleForType(dialogType)
                rootView?.findViewById<TextView>(R.id.title)?.let {
                    it.text = it.text
                }
            }
        }
    }

    // Listeners are built here, but no promotion dialog is shown.
    private fun showPromotionDialog(planType: Int) {
        when (planType) {
            1 -> {
                val listener = DialogInterface.OnClickListener { _, _ ->
                    callback?.onSubscribeSuccessDialogDismiss()
                }
                val cancel = DialogInterface.OnCancelListener {
                    callback?.onSubscribeSuccessDialogDismiss()
                }
            }
            2 -> {
                // With the monthly plan already chosen, type 2 stops here, before the listeners
                // are built and before event 61.
                if (selectedPlan == 1) return
                val listener = DialogInterface.OnClickListener { _, _ ->
                    PremiumPlanLog.logOperationTagged(62, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), currentSku, monthlySku, 1)
                    // 0 means no plan has been chosen yet, so the click only logs.
                    if (selectedPlan == 0) return@OnClickListener
                    when (selectedPlan) {
                        1 -> purchaseMonthly()
                        2 -> purchaseYearly()
                    }
                }
                val cancel = DialogInterface.OnCancelListener {
                    PremiumPlanLog.logOperationTagged(63, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), currentSku, monthlySku, 1)
                }
            }
            else -> AppLog.debug("popupPremiumPromotion get unknown type = $planType")
        }
        // Event 61 is logged only for type 2.
        if (planType == 2) {
            PremiumPlanLog.logOperationTagged(61, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), currentSku, monthlySku, 1)
        }
    }

    /**
     * The null check keeps a second resume from registering a second receiver.
     */
    private fun registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = NetworkChangeReceiver()
            val filter = IntentFilter()
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            activity?.registerReceiver(networkReceiver, filter)
        }
    }

    /**
     * The field is cleared only after unregistering, so the next onResume registers a fresh
     * receiver.
     */
    private fun unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            activity?.let {
                it.unregisterReceiver(networkReceiver)
                networkReceiver = null
            }
        }
    }

    /**
     * networkAvailable starts false, so the first call starts billing when the network is up. Any
     * later change, in either direction, calls initBilling again.
     */
    private fun refreshNetworkState() {
        val available = NetworkUtils.isNetworkAvailable()
        if (networkAvailable != available) {
            networkAvailable = available
            initBilling()
        }
    }

    /**
     * Declared inner so it can call refreshNetworkState; it is registered on the activity in
     * onResume.
     */
    private inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE" == intent.action) {
                refreshNetworkState()
            }
        }
    }

    /**
     * Returns "" for types outside 3 to 7 or when the fragment is detached.
     */
    private fun getTitleForType(type: Int): String {
        val ctx = context ?: return ""
        val resId = when (type) {
            3 -> R.string.custom_premium_dialog_title_layout
            4 -> R.string.custom_premium_dialog_title_background
            5 -> R.string.custom_premium_dialog_title_sticker
            6 -> R.string.font_import_premium
            7 -> R.string.video_quality_dialog_title
            else -> return ""
        }
        return ctx.resources?.getString(resId) ?: ""
    }

    /**
     * Only types 3, 4 and 5 read a URL from cloud config; every other type gets "", which makes
     * bindViews use the local drawable.
     */
    private fun getImageUrlForType(type: Int): String {
        return when (type) {
            3 -> CommonCloudConfigUtils.getDialogTitleImageUrlLayout()
            4 -> CommonCloudConfigUtils.getDialogTitleImageUrlBackground()
            5 -> CommonCloudConfigUtils.getDialogTitleImageUrlSticker()
            else -> ""
        }
    }

    /**
     * Returns 0 for other types; the callers pass only 3 to 7.
     */
    private fun getImageResForType(type: Int): Int {
        return when (type) {
            3 -> R.drawable.custom_premium_dialog_image_layout
            4 -> R.drawable.custom_premium_dialog_image_background
            5 -> R.drawable.custom_premium_dialog_image_sticker
            6 -> R.drawable.custom_premium_dialog_image_font
            7 -> R.drawable.custom_premium_dialog_image_videogrid
            else -> 0
        }
    }

    // Purchase result hook; does nothing.
    private fun onPurchaseFinished(type: Int, success: Boolean, errorCode: Int) {}

    fun clearCache() {
        cache?.clear()
    }

    /**
     * True for product type 27 or types 16 through 21.
     */
    private val isSpecialType: Boolean
        get() = productType == 27 || productType.let { it in 16..21 }

    /**
     * The listed actions keep their own value (0x33 is 51 and 0x0C is 12), and any other action
     * becomes 0. Product types 3, 5, 9, 10, 11 and 34 log the app channel; all others log 0xFF in
     * its place.
     */
    private fun reportPageEvent(action: Int) {
        var operation: Int
        val typeVal = productType.toByte()
        operation = when (action) {
            51 -> 0x33
            52 -> 0x34
            12 -> 0x0C
            13 -> 0x0D
            14 -> 0x0E
            else -> 0
        }
        val srcVal = source
        val matId = materialId
        if (typeVal == 3.toByte() || typeVal == 5.toByte() || typeVal == 34.toByte() || typeVal == 9.toByte() || typeVal == 10.toByte() || typeVal == 11.toByte()) {
            PremiumPlanLog.logOperationTagged(operation.toByte(), typeVal, matId, srcVal, AppChannelUtils.getChannel(), currentSku, monthlySku, 1)
        } else {
            PremiumPlanLog.logOperationTagged(operation.toByte(), typeVal, matId, srcVal, 0xFF.toByte(), currentSku, monthlySku, 1)
        }
    }

    /**
     * Logs operation 41 with the payment result code, such as -1014 or a billing error, as the
     * count argument. The channel rule is the same as in reportPageEvent.
     */
    private fun logPaymentEvent(action: Int) {
        val typeVal = productType.toByte()
        val srcVal = source
        val matId = materialId
        if (typeVal == 3.toByte() || typeVal == 5.toByte() || typeVal == 34.toByte() || typeVal == 9.toByte() || typeVal == 10.toByte() || typeVal == 11.toByte()) {
            PremiumPlanLog.logOperationWithCount(41, typeVal, matId, srcVal, AppChannelUtils.getChannel(), currentSku, monthlySku, action, 1)
        } else {
            PremiumPlanLog.logOperationWithCount(41, typeVal, matId, srcVal, 0xFF.toByte(), currentSku, monthlySku, action, 1)
        }
    }

    // Reports the load time once, after both steps have been marked.
    private fun markLoaded(which: Int) {
        if (which == 0) {
            dataLoaded = true
        } else {
            skuLoaded = true
        }
        if (skuLoaded && dataLoaded && !durationReported) {
            // Integer division turns milliseconds into whole seconds, so a 2500 ms load reports 2.
            val ms = (System.currentTimeMillis() - startTimeMillis).toInt() / 1000
            PremiumPlanLog.logOperationStayed(41, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), ms, currentSku, monthlySku, 1)
            durationReported = true
        }
    }

    /**
     * Sends the visible time in whole seconds, so 7500 ms reports 7; it is called once, from
     * onDestroy.
     */
    private fun reportDuration() {
        PremiumPlanLog.logOperationStayed(42, productType.toByte(), materialId, source, AppChannelUtils.getChannel(), (totalDurationMs / 1000).toInt(), currentSku, monthlySku, 1)
    }

    /**
     * Every dismissal, whether the user closed the dialog or a purchase finished, also posts a
     * plain BusEvent.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        RxBus.getInstance().post(BusEvent())
    }

    companion object Factory {

        /**
         * This is the only value passed through the arguments bundle.
         */
        private const val KEY_DISABLE_WATERMARK_AFTER_PURCHASE = "CustomPremiumDlgFragment.DisableWatermarkAfterPurchase"

        /**
         * The watermark flag goes into the arguments and is read back in onCreate; the other
         * values are written straight to fields. A null callback leaves callback unset.
         */
        fun newInstance(
            productType: Byte,
            source: Byte,
            materialId: String,
            callback: PremiumDialogManager.PremiumDialogListener?,
            fragmentMgr: FragmentManager,
            disableWatermark: Boolean,
            dialogType: Int
        ): CustomPremiumDlgFragment {
            val frag = CustomPremiumDlgFragment()
            callback?.let { frag.callback = it }
            frag.productType = productType.toInt()
            frag.materialId = materialId
            frag.source = source
            frag.dialogType = dialogType
            val args = Bundle()
            args.putBoolean(KEY_DISABLE_WATERMARK_AFTER_PURCHASE, disableWatermark)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Used by showPremiumDialog so the nested dialog has a listener that ignores every event.
     */
    private class EmptyCallback : PremiumDialogManager.PremiumDialogListener {
        override fun onDialogDismiss() = Unit
        override fun OnSubScribeSuccess() = Unit
        override fun onSubscribeSuccessDialogDismiss() = Unit
    }

    /**
     * Negative button of the network prompt; it only closes the prompt.
     */
    private object CancelDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * OK button of the error dialog; it only closes that dialog.
     */
    private object OkDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
