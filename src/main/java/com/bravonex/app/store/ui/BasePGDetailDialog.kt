/*
 * Runs the billing, subscription and rewarded-ad flows behind a resource detail dialog, and
 * unlocks the resource through downloadFree once access is granted. In onCreate, a
 * PurchasePresenter is built with purchaseListener and set up. Its callbacks query subscription
 * prices, validate purchases with the server, or record new premium purchases. The download
 * button, the premium dialogs and the rewarded ad all end in downloadFree or startDownload. The
 * button is disabled during validation and re-enabled on every failure path. needsRefresh, set by
 * a rewarded ad, makes onStart repeat the unlock.
 */
package com.bravonex.app.store.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.anythink.core.api.ATAdInfo
import com.bravonex.app.R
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
import com.bravonex.app.release.PremiumDialogManager
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.store.events.StoreUpdateEvent
import com.bravonex.ad.callback.ToponRewardedCallback
import com.bravonex.ad.data.ToponRewardedDataHandle
import com.bravonex.ad.loader.ToponRewardedAdLoader
import com.bravonex.baselib.bus.RxBus
import com.bravonex.baselib.common.TaskQueue
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.dialogs.DialogTemplate08
import com.bravonex.baselib.m.codes.GridRankUtils
import com.bravonex.baselib.gridlog.MaterialLog
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.util.RemoteConfig
import com.bravonex.baselib.util.event.MaterialPurchaseEvent
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.regex.Pattern
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BasePGDetailDialog<T : BaseResourcesInfo> :
    BaseDetailDialog<T>(),
    BaseDetailDialog.DetailActionListener,
    CoroutineScope {



    /**
     * Parent of every coroutine launched here, so those coroutines run on the main thread through
     * coroutineContext.
     */
    private val job = Job()
    /**
     * Set only when a rewarded ad pays out and never cleared, so from then on every onStart
     * repeats startDownload and downloadFree.
     */
    private var needsRefresh: Boolean = false
    private var rewardedAdLoader: ToponRewardedAdLoader? = null
    /**
     * Null before onCreate and after onDestroy, so onDownload does nothing outside that window.
     */
    private var billingManager: PurchasePresenter? = null

    override val coroutineContext: CoroutineContext =
        Dispatchers.Main.immediate + job

    /**
     * Narrows the ad SDK callback to the two events the dialog acts on: a reward was earned, or
     * playback failed.
     */
    interface RewardAdCallback {
        fun onRewardAdEarned(
            loader: ToponRewardedDataHandle,
            rewardItem: ATAdInfo
        )

        fun onRewardAdFailed(scenario: Int)
    }

    fun setRewardedAdLoader(loader: ToponRewardedAdLoader?) {
        rewardedAdLoader = loader
    }


    /**
     * Forwards onRewarded and onPlayFailed to the RewardAdCallback and ignores load, close, start
     * and load-failure events.
     */
    class RewardCallbackAdapter(
        private val callback: RewardAdCallback,
        private val posId: String,
        private val materialType: Byte,
        private val materialId: String,
    ) : ToponRewardedCallback {
        override fun onAdLoaded(loader: ToponRewardedDataHandle) {
        }

        override fun onRewarded(
            loader: ToponRewardedDataHandle,
            rewardItem: ATAdInfo
        ) {
            callback.onRewardAdEarned(loader, rewardItem)
        }

        override fun onPlayFailed(scenario: Int) {
            callback.onRewardAdFailed(scenario)
        }

        override fun onAdClosed(loader: ToponRewardedDataHandle) {
        }

        override fun onPlayStarted(loader: ToponRewardedDataHandle) {
        }

        override fun onAdFailed(scenario: Int) {
        }
    }

    init {
        // Registers the dialog as its own detail action listener, so its overrides receive the
        // base dialog's button actions.
        setActionListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // purchaseListener is a property initialised during construction, so it is already set
        // when onCreate passes it here.
        val billingPresenter = PurchasePresenter(
            hostActivity,
            purchaseListener,
            TaskQueue()
        )
        billingPresenter.startSetup()
        billingManager = billingPresenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.subscription_year_btn)?.setOnClickListener {
            // The yearly button goes through the same path as any other action, with scenario 11.
            onAction(11)
        }
    }

    override fun onStart() {
        super.onStart()
        // True only after an earned reward, so a dialog returning to the foreground unlocks again.
        if (needsRefresh) {
            startDownload()
            downloadFree()
        }
    }

    override fun onAction(scenario: Byte) {
        // Actions are ignored once the dialog is invalid. Otherwise the scenario is mapped to a
        // pay scene and shown with no dismiss delay.
        if (isInvalidState) return
        startSubscription(mapSourceType(scenario))
    }

    fun startSubscription(payScene: Byte) {
        subscribe(payScene, 0)
    }

    fun subscribe(type: Byte, dismissDelayMs: Int) {
        // Nothing is shown when the fragment is not attached to an activity.
        val act = activity ?: return
        val fm = act.supportFragmentManager
        PremiumDialogManager.showPremiumDialog(
            type,
            pageType.toByte(),
            resource?.id ?: "",
            object : PremiumDialogManager.PremiumDialogListener {
                override fun OnSubScribeSuccess() {
                    // The success callback can arrive after the dialog becomes invalid, so the
                    // unlock is skipped in that case.
                    if (isInvalidState) return
                    downloadFree()
                }

                override fun onSubscribeSuccessDialogDismiss() = Unit
                override fun onDialogDismiss() = Unit
            },
            false,
            fm,
            dismissDelayMs
        )
        // Logged as soon as the dialog is shown, whatever the user then chooses.
        PremiumPlanLog.logOperation(11, type, resource?.id ?: "", pageType.toByte())
    }

    override fun onDownload() {
        billingManager ?: return
        // Disabled so repeated taps cannot start several validations. validatePurchase re-enables
        // it.
        downloadButton?.isClickable = false
        val premiumPayInfo = IabManager.getInstance().premiumPayInfo

        // Only a paid and still valid premium subscription goes to server validation with the
        // stored purchase. Any other state shows the expired dialog.
        if (premiumPayInfo.isPaid() && premiumPayInfo.isValid()) {
            validatePurchase(resource?.materialType ?: 0, IabManager.getInstance().getPurchase())
            return
        }
        showPremiumExpiredDialog()
        downloadButton?.isClickable = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the ad callback and the billing listener and drops both references.
        rewardedAdLoader?.setAdCallback(null)
        rewardedAdLoader = null
        billingManager?.detachListener()
        billingManager = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results are forwarded to the billing presenter.
        billingManager?.onActivityResult(requestCode, resultCode, data)
    }

    private val purchaseListener = object : BillingPresenter.ViewCallback {
        override fun onSetupSuccess() {
            val currentResource = resource ?: return
            // A non-premium user's lock state 5 is rewritten to 3 before any other check, even
            // when the dialog is already invalid.
            if (!IabUtils.isPremiumUser() && 5 == currentResource.lockState) {
                currentResource.lockState = 3
            }
            if (isInvalidState) return
            if (IabUtils.isPremiumUser()) {
                return
            }
            // A resource already held is only re-priced when it is free. Otherwise prices are
            // fetched only for IAP resources.
            if (containsResource(currentResource) &&
                !ResourceLockUtils.isFreeResource(currentResource)
            ) return
            if (ResourceLockUtils.isIapResource(currentResource)) {
                queryProductDetails()
            }

        }

        override fun onSetupFailure() {

        }

        override fun onLoadingChanged(isLoading: Boolean) = Unit

        override fun onProductReady(purchase: Purchase, scenario: Int, dismissDelayMs: Int) {
            if (isInvalidState) return
            val res = resource
            if (res != null) {
                MaterialLog.logShareTagged(
                    pageType,
                    source.toInt(),
                    res.id,
                    GridRankUtils.Resolver.getResourceRank(res),
                    GridRankUtils.Resolver.getResourceCategory(res).toInt(),
                    detailTag
                )
                // Archive state 3 hands the resource to payListener with code 0. Any other state
                // goes to server validation.
                if (res.archieveState == 3) {
                    payListener?.onPayRequired(res, "", 0)
                } else {
                    validatePurchase(dismissDelayMs, purchase)
                }
            } else {
                // Without a resource, payListener is told with a null resource and code 10.
                payListener?.onPayRequired(null, "", 10)
            }
        }

        override fun onPurchaseCompleted(
            result: IabResult,
            purchase: Purchase,
            tier: Int,
            currencyCode: Int
        ) {
            if (isInvalidState) return
            MaterialPurchaseEvent.logMaterialPurchase(
                source.toInt(),
                pageType,
                GridRankUtils.Resolver.getResourceRank(resource).toInt()
            )
            val res = resource
            if (res != null) {
                MaterialLog.logDownloadTagged(
                    pageType,
                    source.toInt(),
                    res.id,
                    GridRankUtils.Resolver.getResourceRank(res),
                    GridRankUtils.Resolver.getResourceCategory(res).toInt(),
                    detailTag
                )
                if (res.archieveState == 3) {
                    payListener?.onPayRequired(res, "", 0)
                } else {
                    validatePurchase(currencyCode, purchase)
                }
                // Runs only on the branch with a resource. The no-resource path returns through
                // payListener without refreshing.
                PurchaseStatusLiveData.getInstance().refreshPurchase("buy from money or premium dialog.")
                return
            }
            payListener?.onPayRequired(null, "", 10)
        }

        override fun onPurchaseError(errorCode: Int, result: IabResult) {
            BillingErrorDialog.showError(activity, errorCode)
            // Re-enabled because no validation will follow a failed purchase.
            downloadButton?.isClickable = true
        }

        override fun onPurchaseFinished(result: IabResult, purchase: Purchase) {
            onPremiumPurchased(result, purchase)
        }
    }

    /**
     * A value of -1 means no price has been loaded yet. maybeUpdatePriceLabels waits until both
     * prices differ from it.
     */
    private var monthlyPriceTier = -1
    private var yearlyPriceTier = -1
    private var monthlyPriceText = ""
    private var yearlyPriceText = ""
    private var monthlyPrice = -1f
    private var yearlyPrice = -1f
    private var bannerText: String? = null
    /**
     * Both SKUs are read from RemoteConfig once, when the dialog is constructed.
     */
    private val yearlySku = RemoteConfig.yearly_subscription_sku
    private val monthlySku = RemoteConfig.monthly_subscription_sku

    private fun onPremiumPurchased(result: IabResult, purchase: Purchase) {
        val sku = purchase.sku
        // An empty SKU skips the monthly or yearly result flag, but the purchase is still saved
        // and premium rules applied.
        if (!TextUtils.isEmpty(sku)) {
            AppPreferences.getInstance().setBecamePremiumSource(0)
            if (IabUtils.isMonthlySubscription(sku)) {
                IabUtils.setIabPremiumMonthResult(4097)
            } else if (IabUtils.isYearlySubscription(sku)) {
                IabUtils.setIabPremiumYearResult(4097)
            }
        }
        IabManager.getInstance().savePurchase(purchase)
        IabUtils.setPremiumRoleRules()
        AppPreferences.getInstance().setWatermarkUuserOp(false)
        // Posts a StoreUpdateEvent on RxBus before unlocking this resource.
        RxBus.getInstance().post(StoreUpdateEvent())
        downloadFree()
        PurchaseStatusLiveData.getInstance().refreshPurchase("buy new premium")
    }

    private fun validatePurchase(code: Int, purchase: Purchase?) {
        // Validation runs on the IO scheduler and the result is delivered on the main thread.
        paymentService.validateProduct(
            code,
            purchase?.orderId,
            purchase?.purchaseToken,
            resource?.product_id ?: ""
        )
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<Any> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                }

                override fun onNext(v: Any) {
                    // A result that is not an IabValidateProductResponse fails this cast.
                    val response = v as IabValidateProductResponse
                    // Only a non-null code of 0 counts as success. The returned archive URL is
                    // stored on the resource before downloadFree is called.
                    if (response.code != null && response.code == 0) {
                        val url = response.data.url
                        resource?.archivesUrl = url
                        // The URL is kept even when the dialog has become invalid, but the unlock
                        // is skipped.
                        if (isInvalidState) return
                        downloadFree()
                    } else {
                        downloadButton?.isClickable = true
                        showDownloadError()
                    }
                }

                override fun onError(e: Throwable) {
                    downloadButton?.isClickable = true
                    showDownloadError()
                    CrashlyticsUtils.logException(e)
                }

                override fun onComplete() {
                }
            })
        downloadButton?.isClickable = true
    }

    private fun queryProductDetails() {
        val skuList = ArrayList<String>().apply {
            // Yearly first, then monthly. updatePrices looks each one up by its SKU.
            add(yearlySku)
            add(monthlySku)
        }
        billingManager?.queryInventoryAsync(
            null,
            skuList,
            object : BillingPresenter.ResultCallback {
                override fun onFailure(errorCode: Int, result: String) {
                    // A failed query is only printed, so the price labels keep their defaults.
                    println("$errorCode, $result")
                }

                override fun onSuccess(result: IabResult, inventory: Inventory) {
                    // Results that arrive after the fragment is detached are dropped.
                    if (!isAdded) return
                    updatePrices(inventory)
                    maybeUpdatePriceLabels()
                }
            }
        )
    }

    private fun showDownloadError() {
        if (isInvalidState) return
        // Strings come from the application context, so the dialog text does not depend on the
        // fragment's context.
        val context = TheApplication.getAppContext()
        DialogTemplate08.Template08Builder()
            .setDescription(context.resources.getString(R.string.newchallenge_support_toast_error))
            .setPositive(R.string.base_ok, DismissClickListener)
            .show(childFragmentManager, "DownloadError")
    }

    private fun showPremiumExpiredDialog() {
        val context = TheApplication.getAppContext()
        DialogTemplate08.Template08Builder()
            .setDescription(context.resources.getString(R.string.premium_expired))
            .setPositive(R.string.base_ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    // Confirming closes this dialog and opens the subscription dialog, whose
                    // success also calls downloadFree.
                    showSubscribeDialog()
                }
            })
            .setNegative(R.string.cancel, CancelClickListener)
            .show(childFragmentManager, "GoToPGPlay")
    }

    private fun showSubscribeDialog() {
        // Fixed scenario 26 and page type 99 with no resource id, unlike subscribe.
        PremiumDialogManager.showPremiumDialog(
            26,
            99,
            "",
            object : PremiumDialogManager.PremiumDialogListener {
                override fun OnSubScribeSuccess() {
                    downloadFree()
                }

                override fun onDialogDismiss() = Unit

                override fun onSubscribeSuccessDialogDismiss() = Unit
            },
            true,
            childFragmentManager
        )
    }

    private fun updatePrices(inventory: Inventory?) {
        if (inventory == null) return
        var yearlyPrice = ""
        var yearlyPriceValue = 0.0
        if (IabUtils.hasYearlySubscription(inventory)) {
            val yearlyDetails = inventory.getSkuDetails(yearlySku)
            if (yearlyDetails != null && !TextUtils.isEmpty(yearlyDetails.price)) {
                yearlyPrice = normalizePrice(yearlyDetails.price ?: "")
                // Micros are divided by one million, for example 4990000 becomes 4.99.
                yearlyPriceValue = (yearlyDetails.priceAmountMicros ?: 0L).toDouble() / 1000000L
                // The tier is stored only when a non-empty price exists for the SKU.
                yearlyPriceTier = yearlyDetails.priceTier
            }
        }
        // A SKU missing from the inventory leaves an empty text and 0. The empty text then stops
        // maybeUpdatePriceLabels from drawing labels.
        var monthlyPrice = ""
        var monthlyPriceValue = 0.0
        if (IabUtils.hasMonthlySubscription(inventory)) {
            val monthlyDetails = inventory.getSkuDetails(monthlySku)
            if (monthlyDetails != null && !TextUtils.isEmpty(monthlyDetails.price)) {
                monthlyPrice = normalizePrice(monthlyDetails.price ?: "")
                monthlyPriceValue = (monthlyDetails.priceAmountMicros ?: 0L).toDouble() / 1000000L
                monthlyPriceTier = monthlyDetails.priceTier
            }
        }
        // The monthly and yearly text passed here is only the currency symbol left by
        // normalizePrice, not the full price.
        setPriceInfo(
            monthlyPrice,
            monthlyPriceValue.toFloat(),
            yearlyPrice,
            yearlyPriceValue.toFloat(),
            null
        )
    }

    private fun maybeUpdatePriceLabels() {
        // Labels are drawn only once both currencies are non-empty and both values have moved off
        // -1.
        if (TextUtils.isEmpty(monthlyPriceText) ||
            monthlyPrice == -1f ||
            TextUtils.isEmpty(yearlyPriceText) ||
            yearlyPrice == -1f
        ) return
        applyPriceLabels()
    }

    private fun applyPriceLabels() {
        val context = context ?: return
        view?.findViewById<TextView>(R.id.subscription_year_btn_text_1)?.text =
            context.getString(R.string.custom_premium_dialog_material_button)
        // "#.##" keeps up to two decimals and drops trailing zeros, for example 5.0 gives "5" and
        // 4.99 gives "4.99".
        val yearlyPriceText = DecimalFormat("#.##").format(yearlyPrice.toDouble())
        val container = view?.findViewById<View>(R.id.btn_group)
        container?.visibility = View.GONE
        val monthlyPriceText = DecimalFormat("#.##").format(monthlyPrice.toDouble())
        // The monthly label joins the stored currency symbol and the formatted number, for example
        // "$" and "4.99" give "$4.99".
        view?.findViewById<TextView>(R.id.subscription_month_btn_text_1)?.text =
            context.getString(
                R.string.premium_price_month,
                this@BasePGDetailDialog.monthlyPriceText + monthlyPriceText
            )
        val priceSuffixText = view?.findViewById<View>(R.id.subscription_month_btn_text_2)
        priceSuffixText?.visibility = View.GONE
    }

    private fun setPriceInfo(
        monthlyPriceText: String,
        monthlyPrice: Float,
        yearlyPriceText: String,
        yearlyPrice: Float,
        bannerText: String?
    ) {
        // No change when all four price fields already match. bannerText is therefore updated only
        // alongside a price change.
        if (this@BasePGDetailDialog.monthlyPriceText == monthlyPriceText &&
            this@BasePGDetailDialog.monthlyPrice == monthlyPrice &&
            this@BasePGDetailDialog.yearlyPriceText == yearlyPriceText &&
            this@BasePGDetailDialog.yearlyPrice == yearlyPrice
        ) {
            return
        }
        this@BasePGDetailDialog.monthlyPriceText = monthlyPriceText
        this@BasePGDetailDialog.monthlyPrice = monthlyPrice
        this@BasePGDetailDialog.yearlyPriceText = yearlyPriceText
        this@BasePGDetailDialog.yearlyPrice = yearlyPrice
        this@BasePGDetailDialog.bannerText = bannerText
    }

    // Strips the numeric part from a formatted price, leaving the currency symbol.
    private fun normalizePrice(price: String): String {

        return if (!TextUtils.isEmpty(price)) {
            // Matches every character that is not a digit, '|', space, dot or comma. For "$4.99",
            // replaceAll gives "4.99" and removing that from the price leaves "$".
            val matcher = Pattern.compile("[^0-9| \\.\\,]").matcher(price)
            price.replace(matcher.replaceAll(""), "")
        } else {
            ""
        }
    }

    override fun onWatchVideo() {
        // The position id comes from the subclass. An empty id means no ad is offered.
        val posId = loadArguments()
        if (posId.isEmpty()) return
        // With no loader or no ready ad, the dialog falls back to the free status instead of
        // showing an ad.
        val adLoader = rewardedAdLoader ?: run {
            setStatus(BaseDetailDialog.DetailStatus.STATUS_FREE)
            return
        }
        val ad = adLoader.drawHandle()
        if (ad == null) {
            setStatus(BaseDetailDialog.DetailStatus.STATUS_FREE)
            return
        }
        ad.callback = 
            RewardCallbackAdapter(
                object : RewardAdCallback {
                    override fun onRewardAdEarned(
                        loader: ToponRewardedDataHandle,
                        rewardItem: ATAdInfo
                    ) {
                        needsRefresh = true
                        startDownload()
                        downloadFree()
                    }
                    override fun onRewardAdFailed(scenario: Int) {
                        // Launched in this dialog's scope, so startDownload runs on the main
                        // thread.
                        launch(Dispatchers.Main) {
                            startDownload()
                        }
                    }
                },
                posId,
                source,
                resource?.id ?: ""
            )
        
        ad.showAd(hostActivity)
    }


    /**
     * Subclasses may override this. By default it only switches to the free status.
     */
    protected open fun startDownload() {
        setStatus(BaseDetailDialog.DetailStatus.STATUS_FREE)
    }

    /**
     * The client is created on the first validatePurchase call, using the context at that moment.
     */
    private val paymentServiceLazy = lazy { BillingClientFactory().create(context) }

    private val paymentService: ApiService
        get() = paymentServiceLazy.value

    /**
     * Returns the rewarded ad position id used by onWatchVideo.
     */
    protected abstract fun loadArguments(): String
}
