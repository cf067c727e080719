/*
 * Gson model of one payment order; every field has a default, so keys absent from the JSON leave
 * zeros or empty values.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

data class JmPayOrder(
    @SerializedName("id")
    val id: Long = 0,

    @SerializedName("platform")
    val platform: String = "",

    @SerializedName("payment_id")
    val paymentId: String = "",

    @SerializedName("product_id")
    val productId: String = "",

    @SerializedName("status")
    val status: Int = 0,

    @SerializedName("expired_at")
    val expiredAt: Long = 0,

    @SerializedName("token")
    val token: String = "",

    @SerializedName("pay_info")
    val payInfo: JmPayOrderInfo = JmPayOrderInfo(),

    @SerializedName("redirect_url")
    val redirectUrl: String = ""
)
