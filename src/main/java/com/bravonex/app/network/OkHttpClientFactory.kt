/*
 * Thin wrapper: createBuilder passes the caller name as the module to
 * HttpClientBase.createClientBuilder, as ApiClient does with "PointApi".
 */
package com.bravonex.app.network

import com.bravonex.baselib.http.HttpClientBase
import okhttp3.OkHttpClient

class OkHttpClientFactory : HttpClientBase() {

    companion object {
        fun getBuilder(module: String) = HttpClientBase.createClientBuilder(module)
    }

    fun createBuilder(caller: String): OkHttpClient.Builder = getBuilder(caller)
}
