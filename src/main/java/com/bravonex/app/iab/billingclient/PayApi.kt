/*
 * createOrder takes the same three values that PayCallback.onSuccess reports, and both order calls
 * return Deferred responses to await.
 */
package com.bravonex.app.iab.billingclient

import kotlinx.coroutines.Deferred

interface PayApi {
    fun createOrder(prepayId: String, orderId: String, token: String): Deferred<JmPayOrderResp>
    fun fetchOrder(channel: PayChannel, sku: String): Deferred<JmPayOrderResp>
    fun createPayProvider(channel: PayChannel): PayProvider
}
