/*
 * Retrofit service for font lists: each map entry becomes a query parameter, and results arrive as
 * deferred raw JSON.
 */
package com.bravonex.app.cloud.fontlist

import com.google.gson.JsonObject
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface FontListApi {

    @GET("/v2/font")
    fun queryFontList(@QueryMap queries: Map<String, String>) : Deferred<JsonObject>
    @GET("/v4/font")
    fun queryFontListV3Async(@QueryMap queries: Map<String, String>) : Deferred<JsonObject>
}
