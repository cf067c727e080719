/*
 * Gson model of the payment-side details attached to an order.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class JmPayOrderInfo(
    @SerializedName("merchant_code")
    val merchant_code: String = "",

    @SerializedName("order_code")
    val orderCode: String = "",

    @SerializedName("pay_trade_id")
    val payTradeId: String = "",

    @SerializedName("payment_details")
    val paymentDetails: JsonObject = JsonObject(),

    @SerializedName("redirect_url")
    val redirectUrl: String = "",

    @SerializedName("status")
    val status: Int = 0
)
