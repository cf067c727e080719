/*
 * Receipt validation returns an RxJava Observable, and the two pay-order calls return coroutine
 * Deferreds. BillingClientFactory puts validateProduct's type and product id in the receipt
 * payload, and consumePayOrder's ids and token in query values.
 */
package com.bravonex.app.iab.client;

import com.bravonex.app.iab.billingclient.JmPayOrderResp;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;

import io.reactivex.Observable;
import kotlinx.coroutines.Deferred;

/**
 * The pay server: validates store receipts and creates and settles pay-centre orders.
 */
public interface ApiService {
    Observable<IabValidateProductResponse> validateProduct(int type, String purchaseData, String signature, String productId);

    Deferred<JmPayOrderResp> createPayOrder(String channel, String productId);

    Deferred<JmPayOrderResp> consumePayOrder(String prepayId, String orderId, String token);
}
