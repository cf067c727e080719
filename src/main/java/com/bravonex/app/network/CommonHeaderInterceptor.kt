/*
 * Adds country, locale, app version, OS version, platform and app id headers to every request;
 * header() replaces any existing value of the same name.
 */
package com.bravonex.app.network

import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val locale = Locale.getDefault()
        builder.header("X-Country", DialogUtils.getCountryCode(locale.country))
            .header("X-Locale", DialogUtils.getLocaleString())
        val applicationContext = TheApplication.getApplication().applicationContext
        // The !! throws NullPointerException when DialogUtils returns no version name, so the
        // request fails inside this interceptor.
        val versionName = DialogUtils.getVersionName(applicationContext)!!
        builder.header("X-Version", versionName)
            .header("X-Platform", "android")
            .header("X-PlatformVersion", android.os.Build.VERSION.RELEASE)
            .header(
                "X-AppID",
                808645.toString()
            )
        return chain.proceed(builder.build())
    }

}
