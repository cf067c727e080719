/*
 * Retrofit call that fetches the layout order JSON, with a private Cache-Control header and
 * platform defaulting to android.
 */
package com.bravonex.app.release.layoutpreview

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface LayoutOrderApi {

    @Headers("Cache-Control: private")
    @GET("v2/layout/select_page")
    fun getLayoutOrder(@Query("platform") platform: String = "android"): Call<JsonObject>
}
