/*
 * Declares the home feed GET request; callers pass every header and query parameter and get back
 * an unexecuted Call.
 */
package com.bravonex.app.newhome.model

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap

interface HomeApiService {
    @GET("v2/remote/config")
    fun getHomeData(
            @HeaderMap headers: Map<String, String>,
            @QueryMap params: Map<String, String>): Call<HomePageResponse>
}
