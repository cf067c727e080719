/*
 * Lazily creates one holder whose client must connect within 15 seconds and read within 30.
 */
package com.bravonex.baselib.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** One shared OkHttp client, so the app's Retrofit clients share its connection pool. */
public class OkHttpClientHelper {
    private static volatile OkHttpClientHelper instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpClientHelper getInstance() {
        // This is double-checked locking. The volatile field lets the unlocked read see a fully
        // built instance, and the locked recheck stops two threads from each creating one.
        if (instance == null) {
            synchronized (OkHttpClientHelper.class) {
                if (instance == null) instance = new OkHttpClientHelper();
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
