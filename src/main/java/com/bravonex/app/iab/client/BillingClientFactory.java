/*
 * Builds the two billing-side clients. create() wraps one billing helper as a store connection,
 * forwarding setup, synchronous queries and disposal. create(Context) builds a Retrofit client for
 * the pay server and adapts its service to ApiService. The adapter fills in empty maps and request
 * payloads, so callers pass only domain values. Every create call makes a new helper or a new HTTP
 * client; nothing is shared between calls.
 */
package com.bravonex.app.iab.client;

import android.content.Context;

import com.bravonex.app.iab.AuthHeaderInterceptor;
import com.bravonex.app.iab.InAppBillingApiService;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.billingclient.JmPayCenterResp;
import com.bravonex.app.iab.billingclient.JmPayOrderResp;
import com.bravonex.app.iab.factory.BillingHelperFactory;
import com.bravonex.app.iab.helper.BillingHelper;
import com.bravonex.baselib.sns.data.request.IabReceiptPayload;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;
import com.bravonex.baselib.support.ServerUrls;
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import kotlinx.coroutines.Deferred;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BillingClientFactory {

    /** A store connection backed by the Play billing helper. */
    public com.bravonex.app.iab.billing.BillingClient create() {
        // Each returned client captures its own helper, so two clients never share setup or
        // disposal.
        final BillingHelper helper = new BillingHelperFactory().create();
        return new com.bravonex.app.iab.billing.BillingClient() {
            @Override
            public void startConnection(ConnectionListener listener) {
                // The method reference adapts the helper's setup callback to the listener, passing
                // the result through unchanged.
                helper.startSetup(listener::onBillingSetupFinished);
            }

            @Override
            public Inventory queryPurchases(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
                return helper.queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
            }

            @Override
            public void endConnection() {
                helper.dispose();
            }
        };
    }

    /** The pay server client, at the app's pay base URL, each request signed by AuthHeaderInterceptor. */
    public com.bravonex.app.iab.api.ApiService create(Context context) {
        // The base URL comes from ServerUrls.getPayBaseUrl.
        return create(ServerUrls.getPayBaseUrl());
    }

    com.bravonex.app.iab.api.ApiService create(String baseUrl) {
        // Retrofit requires a base URL ending in a slash, so one is added when missing: a base
        // ending in /pay becomes /pay/. Gson converts bodies. The RxJava2 adapter serves
        // Observable return types and the coroutine adapter serves Deferred ones, since Retrofit
        // picks the first factory that accepts each type. A new OkHttpClient with
        // AuthHeaderInterceptor is built on every call of this method.
        final InAppBillingApiService api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(new OkHttpClient.Builder().addInterceptor(new AuthHeaderInterceptor()).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create())
                .build()
                .create(InAppBillingApiService.class);
        // Immutable empty map, shared by every call below wherever the service takes a map that
        // the call leaves empty.
        final Map<String, String> noParams = Collections.emptyMap();
        return new com.bravonex.app.iab.api.ApiService() {
            @Override
            public Observable<IabValidateSubscribeResponse> validateSubscription(String purchaseData, String signature) {
                // Receipt payload with type 0 and no product id; validateProduct below passes its
                // caller's type and product id instead.
                return api.validateSubscribe(noParams, noParams, new IabReceiptPayload(0, purchaseData, signature, null));
            }

            @Override
            public Observable<IabValidateProductResponse> validateProduct(int type, String purchaseData, String signature, String productId) {
                return api.validateProduct(noParams, noParams, new IabReceiptPayload(type, purchaseData, signature, productId));
            }

            @Override
            public Deferred<JmPayCenterResp> fetchPayCenter() {
                return api.getJPayCenterResp(noParams);
            }

            @Override
            public Deferred<JmPayOrderResp> fetchUserOrder() {
                // Uses the same service call as consumePayOrder, here with both maps empty.
                return api.queryOrConsumePayOrder(noParams, noParams);
            }

            @Override
            public Deferred<JmPayOrderResp> createPayOrder(String channel, String productId) {
                // A fresh map per call, holding channel and product_id, passed as the second map
                // argument.
                Map<String, String> body = new HashMap<>();
                body.put("channel", channel);
                body.put("product_id", productId);
                return api.createPayOrder(noParams, body);
            }

            @Override
            public Deferred<JmPayOrderResp> consumePayOrder(String prepayId, String orderId, String token) {
                // prepay_id, order_id and token go in the first map, and the second stays empty;
                // fetchUserOrder leaves both empty.
                Map<String, String> query = new HashMap<>();
                query.put("prepay_id", prepayId);
                query.put("order_id", orderId);
                query.put("token", token);
                return api.queryOrConsumePayOrder(query, noParams);
            }
        };
    }
}
