/*
 * Runs WeChat payments: processOrder parses the order's payment details, validates them and sends
 * a PayReq through the WeChat API, while the result arrives later as a local broadcast. The
 * receiver registered at construction rebuilds a PayResp from the broadcast bundle and reports
 * success or an error code to the listener set by setCallback. setCallback must be called before
 * results arrive, because each report is skipped while listener is null.
 */
package com.bravonex.app.iab.billingclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.elmevia.collagemaker.wxapi.WechatConfig
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/** 负责处理微信支付的客户端 */
internal class JmWXPayClient(context: Context) : PayProvider {
    /**
     * Created on first use from the constructor's context and the configured app id.
     */
    private val wxApi by lazy {
        WXAPIFactory.createWXAPI(context, WechatConfig.appId)
    }
    /**
     * Caches the support check after the first isAvailable call; null means not yet checked.
     */
    private var wxApiSupported: Boolean? = null
    private var listener: PayProvider.PayCallback? = null
    private val contextRef = WeakReference<Context>(context)
    private val payResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            val wxRespBundle = intent.getBundleExtra("action_wechat_pay_resp_bundle")
            wxRespBundle ?: return
            handlePayResult(wxRespBundle)
        }
    }

    init {
        LocalBroadcastManager.getInstance(context).registerReceiver(payResultReceiver, IntentFilter(
            "action_wechat_pay_result"))
    }

    override fun isAvailable(context: Context): Boolean {
        wxApiSupported?.let {
            return it
        }
        // The installed WeChat app's API level must reach the SDK's payment minimum; the result is
        // kept for the life of this client.
        val available = wxApi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
        wxApiSupported = available
        return available
    }

    override fun processOrder(context: Context, order: JmPayOrder) {
        val orderDetail: JmWXPayDetail = Gson().fromJson(order.payInfo.paymentDetails, JmWXPayDetail::class.java)
        if (!isOrderValid(orderDetail)) {
            listener?.onError(errCode = 110000, errMsg = "Order data not valid!")
            return
        }

        val payReq = PayReq().apply {
            this.appId = orderDetail.appId
            this.partnerId = orderDetail.partnerId
            this.prepayId = orderDetail.prepayId
            this.nonceStr = orderDetail.nonceStr
            this.timeStamp = orderDetail.timestamp
            this.packageValue = orderDetail.pkg
            this.sign = orderDetail.sign
            // Packs the order id and token joined by '|' so that they return in the payment
            // response, where handlePayResponse splits them again.
            this.extData = "${order.id}|${order.token}"
        }
        wxApi.sendReq(payReq)
    }

    private fun handlePayResult(bundle: Bundle) {
        // The response is handled in a GlobalScope coroutine, so listener callbacks run on a
        // background dispatcher rather than the thread that received the broadcast.
        GlobalScope.launch {
            val response = PayResp()
            response.fromBundle(bundle)

            when (response.type) {
                ConstantsAPI.COMMAND_PAY_BY_WX -> {
                    handlePayResponse(response)
                }

                else -> {
                    listener?.onError(errCode = 120000, errMsg = "Wrong WX command: ${response.type}")
                }
            }
        }
    }

    private fun handlePayResponse(resp: PayResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                fun extract(string: String): Pair<String, String> {
                    // Splits at the first '|' only, so an extData of "A12|tok|x" yields order id
                    // "A12" and token "tok|x".
                    val index = string.indexOf('|', 0, false)
                    val head = string.substring(0, index)
                    val tail = string.substring(index + 1)
                    return Pair(head, tail)
                }
                val (orderId, token) = extract(resp.extData)
                listener?.onSuccess(resp.prepayId, orderId, token)
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                listener?.onError(errCode = 10001, errMsg = "User cancel: ${resp.errCode}, ${resp.errStr}")
            }

            else -> {
                // Other failures map to 290000 plus the absolute SDK code, so an errCode of -1 is
                // reported as 290001.
                listener?.onError(errCode = 290000 + Math.abs(resp.errCode), errMsg = "Pay result failed: ${resp.errCode}, ${resp.errStr}")
            }
        }
    }

    override fun setCallback(listener: PayProvider.PayCallback) {
        this.listener = listener
    }

    private fun isOrderValid(order: JmWXPayDetail) =
            order.appId.isNotEmpty() && order.nonceStr.isNotEmpty() && order.pkg.isNotEmpty() && order.partnerId.isNotEmpty()
                    && order.prepayId.isNotEmpty() && order.sign.isNotEmpty() && order.timestamp.isNotEmpty()
}
