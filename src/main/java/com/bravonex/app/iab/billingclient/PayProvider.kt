package com.bravonex.app.iab.billingclient

import android.content.Context

interface PayProvider {
    fun setCallback(callback: PayCallback)
    fun processOrder(activity: Context, order: JmPayOrder)
    fun isAvailable(context: Context): Boolean

    interface PayCallback {
        fun onSuccess(orderId: String, productId: String, transactionId: String)
        fun onError(errCode: Int, errMsg: String)
    }
}
