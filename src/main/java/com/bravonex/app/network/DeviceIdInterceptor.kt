/*
 * Adds three headers to each request: the device key from GdprCheckUtils, its last character, and
 * a trace id derived from that key.
 */
package com.bravonex.app.network

import android.text.TextUtils
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.release.GdprCheckUtils
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val deviceKey = GdprCheckUtils.getDeviceKey()
        val builder = chain.request().newBuilder()
        builder.header("X-DeviceID", deviceKey)
        // Example: key "ab7" gives tail "7"; an empty key gives an empty tail instead of a
        // substring error.
        val endTag = if (TextUtils.isEmpty(deviceKey)) "" else deviceKey.substring(deviceKey.length - 1)
        builder.header("X-DeviceTailID", endTag)
        builder.header("X-TraceID", DialogUtils.getTraceId(deviceKey))
        return chain.proceed(builder.build())
    }
}
