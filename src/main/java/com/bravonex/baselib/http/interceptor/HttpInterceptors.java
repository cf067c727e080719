/*
 * Both getters return null, so createClientBuilder adds neither interceptor.
 */
package com.bravonex.baselib.http.interceptor;

import okhttp3.Interceptor;

public class HttpInterceptors {
    public static Interceptor getLogInterceptor() {
        return null;
    }

    public static Interceptor getCacheInterceptor() {
        return null;
    }
}
