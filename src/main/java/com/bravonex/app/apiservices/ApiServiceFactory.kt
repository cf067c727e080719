/*
 * Builds a Retrofit service for a caller-supplied interface, choosing a production, development or
 * mock base URL held in mutable fields. Non-empty host arguments overwrite the stored URLs, and
 * the parameter defaults read those fields, so later calls that omit hosts reuse the last ones
 * given. Each call gets a builder from ApiClientBuilder, adds the interceptors and one timeout,
 * and wires Gson conversion and coroutine Deferred call adapters.
 */
package com.bravonex.app.apiservices

import android.text.TextUtils
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Factory for creating Retrofit services with customizable base URLs.
 *
 * @param productionUrl The URL of the production server.
 * @param devUrl The URL of the development server.
 * @param mockUrl The URL of the mock server.
 */
open class ApiServiceFactory(
    productionUrl: String = "",
    devUrl: String = "",
    mockUrl: String = ""
) {

    private lateinit var clientBuilder: OkHttpClient.Builder
    private lateinit var localMockServerUrl: String
    private lateinit var devServerUrl: String
    private lateinit var productionServerUrl: String

    init {
        localMockServerUrl = mockUrl
        devServerUrl = devUrl
        productionServerUrl = productionUrl
    }

    /**
     * Synchronized because every call writes the URL fields and clientBuilder; without it,
     * concurrent callers could mix one caller's hosts with another's flags.
     */
    @Synchronized
    fun <T> buildService(
        clz: Class<T>,
        interceptors: List<Interceptor> = ArrayList(),
        productionHost: String = this.productionServerUrl,
        devHost: String = this.devServerUrl,
        mockHost: String = this.localMockServerUrl,
        isMock: Boolean = false,
        isDevUrl: Boolean = false,
        timeOutSeconds: Long = 30
    ): T {
        // Empty strings never overwrite; a call passing productionHost makes that host the default
        // for later calls.
        if (productionHost.isNotEmpty())
            this.productionServerUrl = productionHost
        if (devHost.isNotEmpty())
            this.devServerUrl = devHost

        if (mockHost.isNotEmpty())
            this.localMockServerUrl = mockHost

        // Mock wins when both flags are true, and production is the fallback; the chosen URL is
        // empty if no host was ever given.
        var serviceUrl = when {
            isMock -> this.localMockServerUrl
            isDevUrl -> this.devServerUrl
            else -> this.productionServerUrl
        }

        // if host terminates with slash then remove slash
        if (!TextUtils.isEmpty(serviceUrl) && serviceUrl!![serviceUrl!!.length -1] == '/') {
            serviceUrl = serviceUrl!!.substring(0, serviceUrl!!.length -1)
        }
        clientBuilder = ApiClientBuilder().getBuilder2("GenericApiBase")

        for (interceptor in interceptors) {
            clientBuilder.addInterceptor(interceptor)
        }

        // One timeout, 30 seconds by default, applies to connect, read and write alike.
        clientBuilder.connectTimeout(timeOutSeconds, TimeUnit.SECONDS)
        clientBuilder.readTimeout(timeOutSeconds, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(timeOutSeconds, TimeUnit.SECONDS)

        val okHttpClient = clientBuilder.build()

        // Retrofit requires a base URL ending in '/', hence the appended slash; an empty
        // serviceUrl gives "/", which Retrofit rejects as an invalid URL.
        return Retrofit.Builder()
            .baseUrl("$serviceUrl/")
            .client(okHttpClient)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(clz)
    }
}
