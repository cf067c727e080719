/*
 * Gson model of the pay center payload; a missing products or payments array defaults to an empty
 * list.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

data class JmPayCenterInfo(
    @SerializedName("products")
    val productList: List<JmProduct> = emptyList(),

    @SerializedName("payments")
    val paymentList: List<JmPayment> = emptyList()
)
