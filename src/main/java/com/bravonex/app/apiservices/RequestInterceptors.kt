/*
 * Defines OkHttp interceptors: one forces each request to bypass the cache and go to the network,
 * and a private one adds the default time-zone ID as an X-TimeZone header.
 */
package com.bravonex.app.apiservices

import okhttp3.Interceptor
import okhttp3.CacheControl
import java.util.TimeZone

val noCacheInterceptor: Interceptor = Interceptor { chain ->
    val newRequest = chain.request().newBuilder()
    newRequest.cacheControl(CacheControl.FORCE_NETWORK).build()
    chain.proceed(newRequest.build())
}

private val timeZoneInterceptor: Interceptor = Interceptor { chain ->
    val newRequest = chain.request().newBuilder()
    val timeZone = TimeZone.getDefault()
    newRequest.header("X-TimeZone", timeZone.id)
    chain.proceed(newRequest.build())
}
