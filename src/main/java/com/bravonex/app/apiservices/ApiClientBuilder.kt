/*
 * Exposes HttpClientBase.createClientBuilder through an instance method and a static companion
 * method, each returning an OkHttpClient.Builder for a given name.
 */
package com.bravonex.app.apiservices

import com.bravonex.baselib.http.HttpClientBase
import okhttp3.OkHttpClient

class ApiClientBuilder : HttpClientBase() {

    fun getBuilder2(caller: String): OkHttpClient.Builder {
        return getBuilder(caller)
    }

    companion object {
        @JvmStatic
        fun getBuilder(moduleName: String): OkHttpClient.Builder {
            return HttpClientBase.createClientBuilder(moduleName)
        }
    }
}
