/*
 * Retrofit call to GET v1/layout; the query comes from a map and the answer arrives as a Deferred.
 */
package com.bravonex.app.cloud.layouts

import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface CloudLayoutsApi {
    @GET("v1/layout")
    fun queryCloudLayouts(@QueryMap params: Map<String, String>): Deferred<CloudLayoutResponse>
}
