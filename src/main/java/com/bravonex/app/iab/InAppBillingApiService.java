/*
 * A Retrofit description of the billing backend. The receipt validation and premium info calls
 * return RxJava Observables. The pay-order and payment-info calls return coroutine Deferred
 * values, so the Retrofit instance needs call adapters for both types. Each call takes its query
 * parameters and headers as maps supplied by the caller, and each declares a JSON Accept header.
 */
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

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface InAppBillingApiService {

    /**
     * Validates a one-time product receipt, with the receipt sent as the JSON body.
     */
    @POST("v1/pay/validateProduct")
    @Headers("Accept: application/json")
    Observable<IabValidateProductResponse> validateProduct(@QueryMap Map<String, String> queryParams,
                                                  @HeaderMap Map<String, String> headerParams,
                                                  @Body IabReceiptPayload body);
    /**
     * validateSubscribe and updateSubscribe take the same receipt payload and return the same
     * response type; only the path differs.
     */
    @POST("v1/pay/validateSubscribe")
    @Headers("Accept: application/json")
    Observable<IabValidateSubscribeResponse> validateSubscribe(@QueryMap Map<String, String> queryParams,
                                                      @HeaderMap Map<String, String> headerParams,
                                                      @Body IabReceiptPayload body);
    @POST("v1/pay/updateSubscribe")
    @Headers("Accept: application/json")
    Observable<IabValidateSubscribeResponse> updateSubscribe(@QueryMap Map<String, String> queryParams,
                                                    @HeaderMap Map<String, String> headerParams,
                                                    @Body IabReceiptPayload body);

    /**
     * Sends a premium info payload but reuses the product validation response type.
     */
    @POST("v1/user/premium/info")
    @Headers("Accept: application/json")
    Observable<IabValidateProductResponse> premiumInfo(@QueryMap Map<String, String> queryParams,
                                              @HeaderMap Map<String, String> headerParams,
                                              @Body PremiumInfoReceiptPayload body);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, ignoring any path in
     * the base URL, unlike the relative "v1/..." paths above.
     */
    @Headers("Accept: application/json")
    @POST("/v1/pay/joyme/order")
    Deferred<JmPayOrderResp> createPayOrder(@HeaderMap Map<String, String> headerParams,
                               @Body Map<String, String> body);

    /**
     * Same path as createPayOrder, but as a GET that carries its parameters in the query map.
     */
    @Headers("Accept: application/json")
    @GET("/v1/pay/joyme/order")
    Deferred<JmPayOrderResp> queryOrConsumePayOrder(@QueryMap Map<String, String> queryParams,
                                       @HeaderMap Map<String, String> headerParams);

    /**
     * Sends only headers, with no query parameters and no body.
     */
    @Headers("Accept: application/json")
    @GET("/v1/pay/joyme/payment/info")
    Deferred<JmPayCenterResp> getJPayCenterResp(@HeaderMap Map<String, String> headerParams);
}
