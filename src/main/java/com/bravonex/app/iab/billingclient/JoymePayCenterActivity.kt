/*
 * Shows a payment screen for one SKU, lets the user pick WeChat or Alipay, and drives the chosen
 * channel's order flow to a result delivered to a PurchaseFinishedListener. Callers enter through
 * the companion's startPayActivity, which stores the PayApi and listener in companion state,
 * passes SKU and price through intent extras and marks a flow as in progress. The activity reads
 * those extras, fills the channel buttons from JmPayCenterDataSource.paymentList, and on confirm
 * fetches an order and hands it to a PayProvider whose callback lands in onSuccess or onError.
 * Results go through notifySuccess or notifyFailure, which close the screen and clear the
 * in-progress flag so a later startPayActivity can run.
 */
package com.bravonex.app.iab.billingclient

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bravonex.app.iab.IabResult
import com.bravonex.app.iab.api.PurchaseFinishedListener
import com.bravonex.app.iab.api.SkuDetails
import com.bravonex.baselib.R
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.putValue
import com.bravonex.baselib.support.ViewBatch
import com.bravonex.baselib.util.AppLog
import java.io.IOException
import java.text.DecimalFormat
import java.util.HashMap
import java.util.regex.Pattern
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch

class JoymePayCenterActivity : AppCompatActivity(), View.OnClickListener,
    PayProvider.PayCallback {

    private lateinit var sku: String
    /**
     * Price as a plain number, parsed from the string extra written by startPayActivity, for
     * example "12.0" for a raw price of 12000000.
     */
    private var payPrice: Double = 0.toDouble()
    /**
     * The mask's click listener is attached on first access, so taps on the visible mask are taken
     * by this activity; onClick has no branch for its id, so they do nothing.
     */
    private val maskView: View by lazy { findViewById<View>(R.id.fullscreen_mask_loading).apply { setOnClickListener(this@JoymePayCenterActivity) } }
    /**
     * Like alipayButton, its click listener is attached only when the lazy value is first read,
     * which happens in initView once a matching payment entry is found.
     */
    private val wxpayButton: View by lazy { findViewById<View>(R.id.joyme_pay_wxpay_button).apply { setOnClickListener(this@JoymePayCenterActivity) } }
    private val alipayButton: View by lazy { findViewById<View>(R.id.joyme_pay_alipay_button).apply { setOnClickListener(this@JoymePayCenterActivity) } }
    /**
     * Currency text left after sanitizePrice strips the number from payPriceDec; it is put in
     * front of formatted amounts in updatePriceText.
     */
    private var sanitizedPriceDec: String = ""
    private var payPriceDec:String= ""
    /**
     * Starts as WECHAT, so confirming without tapping a channel uses the WeChat flow; onClick
     * changes it and showSelectedChannel mirrors it in the UI.
     */
    private var selectedChannel: PayChannel = PayChannel.WECHAT

    /**
     * Receives link clicks from the protocol text set up in setupProtocolText and opens the URL in
     * SimpleWebViewActivity with an empty title.
     */
    private val protocolCallback = object : ViewBatch.ViewBatchCallback {

        override fun onUrlClick(view: TextView, url: String): Boolean {
            SimpleWebViewActivity.start(this@JoymePayCenterActivity, url, "")
            return true
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joyme_pay_center_new)
        // A missing SKU becomes an empty string, so fetchOrder is still called with it later.
        sku = intent.getStringExtra(EXTRA_SKU) ?: ""
        payPrice = intent.getStringExtra(EXTRA_SKU_PAY_PRICE).toDouble()
        payPriceDec = intent.getStringExtra(EXTRA_SKU_PAY_PRICE_DEC)
        // Must run after payPriceDec is read, since updatePriceText (called from initView) uses
        // both values.
        sanitizedPriceDec = sanitizePrice(payPriceDec)

        initView()
        setupProtocolText()
        showSelectedChannel(selectedChannel)
    }

    override fun finish() {
        super.finish()

        // Passing 0 for both animations removes the exit transition when the screen closes.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // payApi lives in the companion and outlasts this instance; clearing it here turns later
        // payApi calls into no-ops through the safe calls.
        payApi = null
    }

    private fun initView() {

        // Runs in a coroutine because syncProducts may need to load data first; paymentList is
        // only read after that call returns.
        GlobalScope.launch {
            // startPayActivity defaults this extra to true, so a product sync happens only when
            // the caller passed false.
            if (!intent.getBooleanExtra(EXTRA_PAYMENT_READY, false)) {
                JmPayCenterDataSource.syncProducts()
            }

            JmPayCenterDataSource.paymentList.forEach { payment ->
                when (payment.id.toInt()) {
                    PayChannel.WECHAT.value -> {
                        wxpayButton.visibility = View.VISIBLE

                        val wxNameBtn = findViewById<TextView>(R.id.joyme_pay_wxpay_name)

                        wxNameBtn.text = payment.name

                        val wxIconBtn = findViewById<ImageView>(R.id.joyme_pay_wxpay_icon)

                        // Glide loading is posted to the UI thread, while the name text is set
                        // directly in the coroutine.
                        runOnUiThread {
                            Glide.with(wxIconBtn).load(payment.icon).into(wxIconBtn)
                        }

                    }
                    PayChannel.ALIPAY.value -> {
                        alipayButton.visibility = View.VISIBLE

                        val alipayNameBtn = findViewById<TextView>(R.id.joyme_pay_alipay_name)
                        alipayNameBtn.text = payment.name

                        val alipayIconBtn = findViewById<ImageView>(R.id.joyme_pay_alipay_icon)

                        runOnUiThread {
                            Glide.with(alipayIconBtn).load(payment.icon).into(alipayIconBtn)
                        }

                    }
                }
            }
        }

        // The title area and background close the screen through onBackPressed, and the payment
        // panel gets a listener so taps on it are consumed.
        findViewById<View>(R.id.titleContentLayout).setOnClickListener(this)
        findViewById<View>(R.id.payment_method_area_root_layout).setOnClickListener(this)
        findViewById<View>(R.id.background_layout).setOnClickListener(this)
        findViewById<View>(R.id.subscription_confrim_btn).setOnClickListener(this)
        updatePriceText()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Selecting a channel only changes the highlight; payment starts only from the confirm
            // button.
            R.id.joyme_pay_wxpay_button -> {
                AppLog.verbose("joyme_pay_wxpay_button")
                selectedChannel = PayChannel.WECHAT
                showSelectedChannel(selectedChannel)
            }
            R.id.joyme_pay_alipay_button -> {
                AppLog.verbose("joyme_pay_alipay_button")
                selectedChannel = PayChannel.ALIPAY
                showSelectedChannel(selectedChannel)
            }
            R.id.subscription_confrim_btn ->{
                AppLog.verbose("subscription_confrim_btn")
                startPay(selectedChannel)
            }
            R.id.payment_method_area_root_layout ->{
                // do nothing,for click empty space
                AppLog.verbose("点击空白页面")
            }
            R.id.titleContentLayout ->{
                AppLog.verbose("点击空白页面")
                onBackPressed()
            }
            R.id.background_layout ->{
                AppLog.verbose("点击空白页面")
                onBackPressed()
            }

        }
    }

    /**
     * Called by the PayProvider after the channel reports payment; the server order is then
     * created with up to 3 retries, each 3 seconds apart, so at most 4 attempts run.
     */
    override fun onSuccess(prepayId: String, orderId: String, token: String) {
        GlobalScope.launch {
            flow {
                // Any exception from createOrder is rewrapped as an IOException so the retry
                // predicate treats it as retryable.
                val res = try {
                    payApi?.createOrder(prepayId, orderId, token)?.await()
                } catch (e: Exception) {
                    throw IOException("consumeAsync failed with ${e.message}")
                }

                val code = res?.code
                // Response code 1 or any code from 5500 to 5599 counts as a retryable failure; for
                // example 5503 throws and triggers another attempt, while 2 is emitted and
                // reported as a failure.
                if (code == 1 || (code != null && code in 5500..5599)) {
                    throw IOException("consumeAsync failed with code $code")
                }

                emit(res)
            }.flowOn(Dispatchers.Default)
                .retry(3) {
                    // Non-IO errors stop retrying at once and fall through to catch.
                    if (it !is IOException) {
                        return@retry false
                    }

                    // wait before the next attempt
                    delay(3000L)
                    true
                }.catch {
                    // Reached once retries are exhausted or a non-IO error occurs; the caller sees
                    // code 10000.
                    notifyFailure(this@JoymePayCenterActivity, 10000, "Retry failed with error")
                }.collect {
                    // A null response, as when payApi was null, maps to 10000 and is reported as a
                    // failure.
                    val code = it?.code ?: 10000
                    if (code == 0) {
                        notifySuccess(this@JoymePayCenterActivity, it?.info!!)
                    } else {
                        notifyFailure(this@JoymePayCenterActivity, code, "Retry failed")
                    }
                }
        }
    }

    /**
     * Provider-side errors are forwarded unchanged with their own code and message.
     */
    override fun onError(code: Int, message: String) {
        notifyFailure(this@JoymePayCenterActivity, code, message)
    }


    private fun startWXPayFlow() {
        // The mask stays visible until notifySuccess or notifyFailure hides it, and onBackPressed
        // ignores presses while it shows.
        showMask()

        GlobalScope.launch {
            val payProvider = payApi?.createPayProvider(PayChannel.WECHAT)
            // A missing provider counts as unavailable and ends the flow with code 210000 before
            // any order is fetched.
            val isClientValid = payProvider?.isAvailable(this@JoymePayCenterActivity) ?: false

            if (!isClientValid) {
                notifyFailure(this@JoymePayCenterActivity, 210000, "Client not support billing")
                return@launch
            }

            // A thrown fetch reports 10001 and yields null; a null result from either branch ends
            // the coroutine without going on to processOrder.
            val order = try {
                payApi?.fetchOrder(PayChannel.WECHAT, sku)?.await()
            } catch (e: Exception) {
                notifyFailure(this@JoymePayCenterActivity, 10001, "Take order failed")
                null
            } ?: return@launch

            // The callback is set before processOrder so the provider's result reaches onSuccess
            // or onError.
            payProvider?.setCallback(this@JoymePayCenterActivity)
            payProvider?.processOrder(this@JoymePayCenterActivity, order.info)
        }
    }


    private fun startAlipayFlow() {
        showMask()
        GlobalScope.launch {
            // The Alipay flow fetches the order first and creates the provider afterwards; fetch
            // failures report the same 10001 code.
            val order = try {
                payApi?.fetchOrder(PayChannel.ALIPAY, sku)?.await()
            } catch (e: Exception) {
                notifyFailure(this@JoymePayCenterActivity, 10001, "Take order failed")
                null
            } ?: return@launch
            AppLog.verbose("startAlipayFlow order = $order")

            val alipayProvider = payApi?.createPayProvider(PayChannel.ALIPAY)
            alipayProvider?.setCallback(this@JoymePayCenterActivity)
            alipayProvider?.processOrder(this@JoymePayCenterActivity, order.info)
        }
    }

    private fun showMask() {
        maskView.visibility = View.VISIBLE
        maskView.bringToFront()
    }

    private fun hideMask() {
        maskView.visibility = View.INVISIBLE
    }

    override fun onBackPressed() {
        // While the mask is visible a payment is underway, so back presses are swallowed.
        if (maskView.visibility == View.VISIBLE) {
            return
        }
        super.onBackPressed()
        // Passing null means notifyFailure neither hides the mask nor finishes again; it only
        // clears the flag and reports code 200000.
        notifyFailure(null, 200000, "User back cancel")
    }

    private fun setupProtocolText() {
        val nameText = findViewById<TextView>(R.id.protocol_text_view)
        val htmlText = resources.getString(R.string.premium_pay_protocol_content)
        // The two-argument fromHtml exists only from API 24 (N); older versions use the
        // one-argument form.
        val labelText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(htmlText)
        nameText.text = labelText
        ViewBatch.create(arrayOf(nameText)).setCallback(protocolCallback)
    }

    private fun showSelectedChannel(payChannel: PayChannel) {
        when (payChannel) {
            PayChannel.ALIPAY -> {
                findViewById<ImageView>(R.id.weixin_selected_image_view).visibility = View.GONE
                findViewById<ImageView>(R.id.alipay_selected_image_view).visibility = View.VISIBLE
            }
            PayChannel.WECHAT -> {
                findViewById<ImageView>(R.id.weixin_selected_image_view).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.alipay_selected_image_view).visibility = View.GONE
            }
        }

    }

    private fun startPay(payChannel: PayChannel) {
        when (payChannel) {
            PayChannel.ALIPAY -> {
                startAlipayFlow()
            }
            PayChannel.WECHAT -> {
                startWXPayFlow()
            }
        }

    }

    /**
     * Returns the text around the number, usually the currency symbol. For "¥12.00" the matcher
     * removes everything except digits, '|', spaces, '.' and ',', giving "12.00", and removing
     * "12.00" from the original leaves "¥".
     */
    private fun sanitizePrice(price: String):String {
        if (!TextUtils.isEmpty(price)) {
            val pattern = Pattern.compile("[^0-9| \\.\\,]")
            val matcher = pattern.matcher(price)
            // The matcher result is used as a literal substring to delete from price, not as a
            // pattern.
            return price.replace(matcher.replaceAll("").toString(), "")
        }
        // Empty or null input yields an empty prefix.
        return ""
    }

    private fun updatePriceText(){

        val priceTextView = findViewById<TextView>(R.id.all_price_text)
        // The full title from SkuDetails is shown as is; the button text below is built from the
        // numeric price instead.
        priceTextView.text = payPriceDec
        if (sku == "com.elmevia.collagemaker.annual") {
            // For this SKU the button shows both the total and a per-month price; for example 98.0
            // gives an average of about 8.1667, which "#.##" formats as "8.17".
            val avePrice = payPrice/12

            // "#.##" drops trailing zeros, so 12.0 formats as "12" and 12.5 as "12.5".
            val decimalFormat = DecimalFormat("#.##")
            val payPriceNew = decimalFormat.format(payPrice)
            val avePriceNew = decimalFormat.format(avePrice)

            val subscriptionConfrimBtnContentText =
                findViewById<TextView>(R.id.subscription_confrim_btn_content_text)
            subscriptionConfrimBtnContentText?.let {
                it.text = getString(
                    R.string.premium_confrim_btn_grade_content,
                    sanitizedPriceDec+payPriceNew,
                    sanitizedPriceDec+avePriceNew
                )
            }

        } else {
            val decimalFormat = DecimalFormat("#.##")
            val payPriceNew = decimalFormat.format(payPrice)

            val subscriptionConfrimBtnContentText =
                findViewById<TextView>(R.id.subscription_confrim_btn_content_text)
            subscriptionConfrimBtnContentText?.let {
                it.text = getString(
                    R.string.premium_price_month,
                    sanitizedPriceDec+payPriceNew
                )
            }

        }

    }

    /**
     * Holds state shared between the launching caller and the running activity: the PayApi, the
     * listener and the in-progress flag. It lives for the whole process, not one activity.
     */
    companion object PayCenterHelper {
        private val EXTRA_SKU = "sku"
        private val EXTRA_SKU_PAY_PRICE = "payPrice"
        private val EXTRA_SKU_PAY_PRICE_DEC = "payPriceDec"
        private val EXTRA_PAYMENT_READY = "paymentReady"

        private var payApi: PayApi? = null
        private var purchaseListener: PurchaseFinishedListener? = null
        /**
         * Set only after startActivity succeeds and cleared by notifyFailure and notifySuccess;
         * while it is true new startPayActivity calls are rejected.
         */
        private var flowInProgress: Boolean = false

        /**
         * @param context: 界面的 Context 对象
         * @param mPaywall: 当前的支付接口
         * @param skuId: 商品 ID
         * @param paymentReady: 是否已被处理，默认 true
         * @param listener: 供应用监听购买流程值回调
         * @param skuDetailsMap: 供应用传入价格实体，默认 null
         */
        fun startPayActivity(
            context: Context?,
            mPaywall: PayApi?,
            skuId: String?,
            paymentReady: Boolean = true,
            listener: PurchaseFinishedListener?,
            skuDetailsMap: HashMap<String, SkuDetails>? = null
        ): Boolean {


            // Any missing argument or an empty SKU map returns false without notifying the
            // listener.
            if (context == null
                || skuId == null
                || mPaywall == null
                || skuDetailsMap == null || skuDetailsMap.isEmpty()
            ) {
                return false
            }

            // When a flow is running, the failure goes to the listener already stored, since the
            // new listener is not saved.
            if (flowInProgress != true) {
                purchaseListener = listener
            } else {
                notifyFailure(null, 140000, "Previous flow not finished")
                return false

            }
            payApi = mPaywall

            // An SKU absent from the map still launches the screen, with an empty title and a
            // price of 0.
            val skuDetailPay = skuDetailsMap[skuId]

            val payPriceDec:String= skuDetailPay?.title ?: ""
            // The stored price is divided by 1,000,000; for example 12000000 becomes 12.0.
            val payPrice:Double = (skuDetailPay?.price ?: 0L) / 1000000.toDouble()
            val intent = Intent(context, JoymePayCenterActivity::class.java)

            val bundle = Bundle().apply {

                putValue(this, EXTRA_SKU, skuId)
                putValue(this, EXTRA_PAYMENT_READY, paymentReady)
                putValue(this, EXTRA_SKU_PAY_PRICE_DEC, payPriceDec)
                putValue(this, EXTRA_SKU_PAY_PRICE, payPrice.toString())

            }
            intent.putExtras(bundle)
            try {
                context.startActivity(intent)
                flowInProgress = true
            } catch (e: ActivityNotFoundException) {
                // Activity not found
                notifyFailure(null, 140000, "Pay activity not found")
                flowInProgress = false
                return false
            }
            return true
        }

        /**
         * Order matters: the screen is closed and the flag cleared before the listener runs, so a
         * listener may start a new flow right away.
         */
        private fun notifyFailure(context: JoymePayCenterActivity?, ret: Int, msg: String) {
            context?.hideMask()
            context?.finish()
            flowInProgress = false
            purchaseListener?.onIabPurchaseFinished(IabResult(ret, msg), null)
        }

        private fun notifySuccess(context: JoymePayCenterActivity?, order: JmPayOrder) {
            context?.hideMask()
            context?.finish()
            flowInProgress = false
            // Success is reported as IabResult code 0 with an empty message, and the order is
            // wrapped for the listener.
            purchaseListener?.onIabPurchaseFinished(IabResult(0, ""), JoymePayCenterHelper.OrderAdapter(order))
        }
    }
}
