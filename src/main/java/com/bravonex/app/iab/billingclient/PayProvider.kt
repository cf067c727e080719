package com.bravonex.app.iab.billingclient

import android.content.Context

interface PayProvider {
    fun setCallback(callback: PayCallback)
    fun processOrder(activity: Context, order: JmPayOrder)
    fun isAvailable(context: Context): Boolean

    /**
     * onError receives the product id as an Int, while onSuccess receives it as a String.
     */
    interface PayCallback {
        fun onSuccess(orderId: String, productId: String, transactionId: String)
        fun onError(productId: Int, errorMessage: String)
    }
}
