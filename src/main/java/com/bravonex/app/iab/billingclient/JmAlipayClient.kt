/*
 * Pays a JmPayOrder through the Alipay SDK. The order's paymentDetails JSON is parsed into
 * JmAlipayDetail, validated, turned into a URL-encoded query string and passed to PayTask.payV2
 * inside a coroutine. Every outcome goes to the one PayCallback given to setCallback; if none is
 * set, outcomes are dropped. Error codes sit in separate ranges: 130000 for a non-Activity
 * context, 110000 for invalid data, and 290000 plus the SDK status for a failed payment.
 */
package com.bravonex.app.iab.billingclient

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import java.net.URLEncoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JmAlipayClient : PayProvider {
    private var listener: PayProvider.PayCallback? = null

    override fun processOrder(context: Context, order: JmPayOrder) {
        val payDetail = Gson().fromJson(order.payInfo.paymentDetails, JmAlipayDetail::class.java)

        if (context !is Activity) {
            listener?.onError(130000, "Context should be activity!")
            return
        }

        if (!isOrderValid(payDetail)) {
            listener?.onError(110000, "Order data not valid!")
            return
        }

        // payV2 blocks until the payment flow ends, so it runs in GlobalScope.launch off the
        // caller's thread. The callbacks below therefore fire on that coroutine's thread.
        GlobalScope.launch {
            // The keys are written in alphabetical order and mapOf keeps insertion order, so the
            // resulting query string is sorted by key.
            val zfbOrder = signParams(
                mapOf(
                    "app_auth_token" to payDetail.appAuthToken,
                    "app_id" to payDetail.appId,
                    "biz_content" to payDetail.bizContent,
                    "charset" to payDetail.charset,
                    "format" to payDetail.format,
                    "method" to payDetail.method,
                    "notify_url" to payDetail.notifyUrl,
                    "return_url" to payDetail.returnUrl,
                    "sign" to payDetail.sign,
                    "sign_type" to payDetail.signType,
                    "timestamp" to payDetail.timestamp,
                    "version" to payDetail.version
                )
            )
            val payResult = PayResult(PayTask(context as Activity).payV2(zfbOrder, true))
            if (TextUtils.equals("9000", payResult.resultStatus)) {
                listener?.onSuccess("", order.id.toString(), order.token)
            } else {
                // A null status gives 290000; a status of "6001" gives 296001.
                listener?.onError(290000 + (payResult.resultStatus?.toInt() ?: 0),
                    "Pay failed: " + payResult.resultStatus + ", " + payResult.result)
            }
        }
    }

    override fun isAvailable(context: Context): Boolean {
        return true
    }

    override fun setCallback(listener: PayProvider.PayCallback) {
        this.listener = listener
    }

    /**
     * Wraps the map returned by payV2, keeping only the resultStatus, result and memo entries. A
     * null map leaves all three null.
     */
    class PayResult constructor(rawResult: Map<String, String>?) {
        var resultStatus: String? = null
            private set
        var result: String? = null
            private set
        private var memo: String? = null

        override fun toString(): String {
            return "resultStatus={$resultStatus};memo={$memo};result={$result}"
        }

        init {
            if (rawResult != null) {
                for (key in rawResult.keys) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        resultStatus = rawResult[key]
                    } else if (TextUtils.equals(key, "result")) {
                        result = rawResult[key]
                    } else if (TextUtils.equals(key, "memo")) {
                        memo = rawResult[key]
                    }
                }
            }
        }
    }

    /**
     * Builds the query string only. Empty values are dropped, and each remaining value is
     * URL-encoded as UTF-8, so for example x y becomes x+y.
     */
    private fun signParams(params: Map<String, String>): String =
        params.filterValues { it.isNotEmpty() }.entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

    /**
     * Only these seven fields must be non-empty. appAuthToken, format, notifyUrl, returnUrl and
     * sign may stay empty, and signParams then leaves them out.
     */
    private fun isOrderValid(orderDetail: JmAlipayDetail): Boolean {
        return orderDetail.appId.isNotEmpty()
                && orderDetail.bizContent.isNotEmpty()
                && orderDetail.charset.isNotEmpty()
                && orderDetail.method.isNotEmpty()
                && orderDetail.signType.isNotEmpty()
                && orderDetail.timestamp.isNotEmpty()
                && orderDetail.version.isNotEmpty()
    }
}
