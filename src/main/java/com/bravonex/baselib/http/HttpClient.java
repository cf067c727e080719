/*
 * Provides one shared OkHttpClient built from createClientBuilder with the cache name "base".
 */
package com.bravonex.baselib.http;

import okhttp3.OkHttpClient;

public class HttpClient extends HttpClientBase {
    /**
     * Loaded on the first getInstance call, so the shared client is built lazily, once, under
     * class-initialisation locking.
     */
    private static class Holder {
        final static HttpClient INSTANCE = new HttpClient();
    }

    public static HttpClient getInstance() {
        return Holder.INSTANCE;
    }

    private OkHttpClient client;

    public HttpClient() {
        client = createClientBuilder("base").build();
    }

    public OkHttpClient getClient() {
        return client;
    }

}
