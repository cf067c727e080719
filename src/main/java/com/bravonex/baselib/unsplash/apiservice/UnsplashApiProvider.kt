/*
 * Builds one shared Retrofit client for the Unsplash API when the companion is first used, with
 * Gson for JSON bodies and a coroutine adapter so endpoint calls return results the caller awaits.
 */
package com.bravonex.baselib.unsplash.apiservice

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.bravonex.baselib.unsplash.data.NetworkEndpoints
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UnsplashApiProvider {
    companion object {
        val api: NetworkEndpoints = Retrofit.Builder()
            .baseUrl("https://api.unsplash.com/")
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NetworkEndpoints::class.java)
    }
}
