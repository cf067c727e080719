/*
 * Builds Retrofit service proxies backed by an OkHttp client aimed at a mock, dev or production
 * base URL chosen by Platform flags. createService stores any non-empty URL arguments in the
 * instance fields, so they become the defaults for later calls. It then selects a URL, trims a
 * trailing slash for the signing interceptor and restores the slash for Retrofit. Each call starts
 * a fresh client builder, so clients built earlier keep their own settings.
 */
package com.bravonex.app.network

import android.text.TextUtils
import com.bravonex.app.points.Platform
import com.bravonex.app.network.signing.SignatureInterceptor
import com.bravonex.baselib.net.signing.RequestSigner
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.ArrayList
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ApiClient {
    companion object {
        private const val LOCAL_HTTPS_URL = "https://10.33.130.54:8005/"
        private const val LOCAL_HTTP_URL = "http://10.33.130.54:8005/" // Mock
    }

    /**
     * Used when Platform.isOnline() is true and isEnabled() is false; overwritten by any non-empty
     * devUrl passed to createService.
     */
    private var devServerUrl: String = Platform.getDevCdnHost()

    private var localMockServerUrl = LOCAL_HTTP_URL

    private var productionServerUrl: String = Platform.getProductionHost()

    private lateinit var clientBuilder: OkHttpClient.Builder

    private val noCacheInterceptor: Interceptor = NoCacheInterceptor

    private val timeZoneInterceptor: Interceptor = TimeZoneInterceptor

    /**
     * Defaults read the current fields, so an empty string keeps the stored URL rather than
     * clearing it. Interceptors run in the order added: signing ones, no-cache, common headers,
     * then the caller's list.
     */
    fun <T> createService(
        clz: Class<T>,
        interceptors: List<Interceptor> = ArrayList(),
        productionUrl: String = productionServerUrl,
        devUrl: String = devServerUrl,
        mockUrl: String = localMockServerUrl,
        needSign: Boolean = true
    ): T {
        if (!TextUtils.isEmpty(productionUrl)) {
            productionServerUrl = productionUrl
        }
        if (!TextUtils.isEmpty(devUrl)) devServerUrl = devUrl
        if (!TextUtils.isEmpty(mockUrl)) localMockServerUrl = mockUrl
        // isEnabled is checked first, so it selects the mock URL even when isOnline is also true.
        val endpoint = when {
            Platform.isEnabled() -> {
                localMockServerUrl
            }
            Platform.isOnline() -> {
                devServerUrl
            }
            else -> {
                productionServerUrl
            }
        }
        var serverUrl = endpoint
        // Example: "a/b/" becomes "a/b"; only one slash is removed, and the isEmpty check avoids
        // indexing length - 1 on an empty URL.
        if (!TextUtils.isEmpty(serverUrl) && serverUrl[serverUrl.length - 1] == '/') {
            serverUrl = serverUrl.substring(0, serverUrl.length - 1)
        }
        clientBuilder = OkHttpClientFactory().createBuilder("PointApi")
        if (needSign) {
            clientBuilder.addInterceptor(SignatureInterceptor(serverUrl))
            clientBuilder.addInterceptor(DeviceIdInterceptor())
        } else {
            clientBuilder.addInterceptor(RequestSigner(serverUrl))
        }
        clientBuilder.addInterceptor(noCacheInterceptor)
        clientBuilder.addInterceptor(CommonHeaderInterceptor())
        for (interceptor in interceptors) {
            clientBuilder.addInterceptor(interceptor)
        }
        // The same Platform.getMaxCount() value, in seconds, sets the connect, read and write
        // timeouts.
        clientBuilder.connectTimeout(Platform.getMaxCount().toLong(), TimeUnit.SECONDS)
            .readTimeout(Platform.getMaxCount().toLong(), TimeUnit.SECONDS)
            .writeTimeout(Platform.getMaxCount().toLong(), TimeUnit.SECONDS)

        val client = clientBuilder.build()
        // Retrofit requires a base URL ending in '/', so the slash trimmed above is restored here.
        val baseUrl = "$serverUrl/"
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(clz)
    }

    /**
     * Marks each request FORCE_NETWORK so OkHttp bypasses any response cache.
     */
    private object NoCacheInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val builder = original.newBuilder()
            builder.cacheControl(CacheControl.FORCE_NETWORK)
            builder.build()

            val request = builder.build()
            return chain.proceed(request)
        }
    }

    private object TimeZoneInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            val timeZone = TimeZone.getDefault()
            builder.header("X-TimeZone", timeZone.id)
            return chain.proceed(builder.build())
        }
    }
}
