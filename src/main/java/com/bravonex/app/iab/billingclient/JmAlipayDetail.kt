/*
 * Gson target for an order's paymentDetails JSON, mapping its snake_case keys to properties. Every
 * parameter has a default, so Kotlin emits a no-argument constructor, and keys missing from the
 * JSON stay empty strings. isOrderValid and signParams then treat those empty strings as absent.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

data class JmAlipayDetail(
    @SerializedName("app_auth_token") val appAuthToken: String = "",
    @SerializedName("app_id") val appId: String = "",
    @SerializedName("biz_content") val bizContent: String = "",
    @SerializedName("charset") val charset: String = "",
    @SerializedName("format") val format: String = "",
    @SerializedName("method") val method: String = "",
    @SerializedName("notify_url") val notifyUrl: String = "",
    @SerializedName("return_url") val returnUrl: String = "",
    @SerializedName("sign") val sign: String = "",
    @SerializedName("sign_type") val signType: String = "",
    @SerializedName("timestamp") val timestamp: String = "",
    @SerializedName("version") val version: String = ""
)
