/*
 * Builds OkHttp client builders with optional interceptors and an optional disk cache; subclasses
 * finish them with build().
 */
package com.bravonex.baselib.http;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.http.interceptor.HttpInterceptors;
import com.bravonex.baselib.proxy.CommonLibrary;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public abstract class HttpClientBase {
    protected static OkHttpClient.Builder createClientBuilder(String httpCacheName) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (HttpInterceptors.getLogInterceptor() != null) {
            builder.addInterceptor(HttpInterceptors.getLogInterceptor());
        }

        if (HttpInterceptors.getCacheInterceptor() != null) {
            builder.addInterceptor(HttpInterceptors.getCacheInterceptor());
        }
        // The cloud switch defaults to true, so the cache stays on unless the config turns it off.
        // Each cache name gets its own directory under cacheDir/pg_http_cache, capped at 5 MiB
        // (5,242,880 bytes).
        if (CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "common_control",
                "use_server_http_cache", true)) {
            File file = new File(TheApplication.getAppContext().getCacheDir() + "/pg_http_cache", httpCacheName);
            Cache cache = new Cache(file, 5 * 1024 * 1024);
            builder.cache(cache);
        }
        return builder;
    }
}
