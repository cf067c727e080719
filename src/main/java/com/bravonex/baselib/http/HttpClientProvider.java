/*
 * Singleton through the holder idiom: the client is built on the first getInstance call, made
 * thread-safe by class initialization, and shared afterwards.
 */
package com.bravonex.baselib.http;

import okhttp3.OkHttpClient;

/** Shared client for media downloads, with its own disk cache ("media"). */
public class HttpClientProvider extends HttpClientBase {
    private static class Holder {
        static final HttpClientProvider INSTANCE = new HttpClientProvider();
    }

    public static HttpClientProvider getInstance() {
        return Holder.INSTANCE;
    }

    private final OkHttpClient client = createClientBuilder("media").build();

    public OkHttpClient getClient() {
        return client;
    }
}
