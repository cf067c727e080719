/*
 * Pay server calls added to the base client. Subscription receipts return an RxJava Observable,
 * while pay-centre and user-order lookups return coroutine Deferreds to await.
 */
package com.bravonex.app.iab.api;

import com.bravonex.app.iab.billingclient.JmPayCenterResp;
import com.bravonex.app.iab.billingclient.JmPayOrderResp;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import io.reactivex.Observable;
import kotlinx.coroutines.Deferred;

public interface ApiService extends com.bravonex.app.iab.client.ApiService {
    Observable<IabValidateSubscribeResponse> validateSubscription(String purchaseData, String signature);

    Deferred<JmPayCenterResp> fetchPayCenter();

    Deferred<JmPayOrderResp> fetchUserOrder();
}
