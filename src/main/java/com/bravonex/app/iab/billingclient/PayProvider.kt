/*
 * Channel payment client driven by processOrder with a JmPayOrder; results come back through the
 * PayCallback given to setCallback, as success values or an error code.
 */
package com.bravonex.app.iab.billingclient

import android.content.Context

interface PayProvider {
    fun setCallback(callback: PayCallback)
    fun processOrder(activity: Context, order: JmPayOrder)
    fun isAvailable(context: Context): Boolean

    interface PayCallback {
        fun onSuccess(prepayId: String, orderId: String, token: String)
        fun onError(errCode: Int, errMsg: String)
    }
}
