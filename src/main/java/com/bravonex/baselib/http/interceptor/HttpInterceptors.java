package com.bravonex.baselib.http.interceptor;

import okhttp3.u;

public class HttpInterceptors {
    /**
     * Both getters always return null here, so no interceptors are added.
     */
    public static u getLogInterceptor() {
        return null;
    }

    public static u getCacheInterceptor() {
        return null;
    }
}
