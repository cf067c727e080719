package com.bravonex.app.iab;

import com.bravonex.app.iab.billingclient.JmPayCenterResp;
import com.bravonex.app.iab.billingclient.JmPayOrderResp;
import com.bravonex.baselib.sns.data.request.IabReceiptPayload;
import com.bravonex.baselib.sns.data.request.PremiumInfoReceiptPayload;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import java.util.Map;

import io.reactivex.Observable;
import kotlinx.coroutines.Deferred;

import retrofit2.c.a_2;
import retrofit2.c.f_2;
import retrofit2.c.j;
import retrofit2.c.k;
import retrofit2.c.o;
import retrofit2.c.u;

/**
 * Billing endpoints. All requests accept JSON; the first four return RxJava Observables and the
 * pay-order calls return coroutine Deferreds.
 */
public interface InAppBillingApiService {

    @o(a = "v1/pay/validateProduct")
    @k(a = "Accept: application/json")
    Observable<IabValidateProductResponse> validateProduct(@u Map<String, String> queryParams,
                                                  @j Map<String, String> headerParams,
                                                  @a_2 IabReceiptPayload body);
    @o(a = "v1/pay/validateSubscribe")
    @k(a = "Accept: application/json")
    Observable<IabValidateSubscribeResponse> validateSubscribe(@u Map<String, String> queryParams,
                                                      @j Map<String, String> headerParams,
                                                      @a_2 IabReceiptPayload body);
    @o(a = "v1/pay/updateSubscribe")
    @k(a = "Accept: application/json")
    Observable<IabValidateSubscribeResponse> updateSubscribe(@u Map<String, String> queryParams,
                                                    @j Map<String, String> headerParams,
                                                    @a_2 IabReceiptPayload body);

    @o(a = "v1/user/premium/info")
    @k(a = "Accept: application/json")
    Observable<IabValidateProductResponse> premiumInfo(@u Map<String, String> queryParams,
                                              @j Map<String, String> headerParams,
                                              @a_2 PremiumInfoReceiptPayload body);

    /**
     * The same order path is used for creation here, while the query call below hits it with
     * GET-style query parameters.
     */
    @k(a = "Accept: application/json")
    @o(a = "/v1/pay/joyme/order")
    Deferred<JmPayOrderResp> createPayOrder(@j Map<String, String> headerParams,
                               @a_2 Map<String, String> body);

    @k(a = "Accept: application/json")
    @f_2(a = "/v1/pay/joyme/order")
    Deferred<JmPayOrderResp> queryOrConsumePayOrder(@u Map<String, String> queryParams,
                                       @j Map<String, String> headerParams);

    @k(a = "Accept: application/json")
    @f_2(a = "/v1/pay/joyme/payment/info")
    Deferred<JmPayCenterResp> getJPayCenterResp(@j Map<String, String> headerParams);
}
