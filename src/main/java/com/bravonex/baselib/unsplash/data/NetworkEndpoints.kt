/*
 * Retrofit builds these calls against the Unsplash base url, and each listing call passes the
 * app's client id as a query parameter. trackDownload takes a full url through @Url, so it ignores
 * the base path and can hit a photo's download_location directly.
 */
package com.bravonex.baselib.unsplash.data

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/** The Unsplash API calls the picker makes. */
interface NetworkEndpoints {
    @GET("photos")
    fun loadPhotos(
        @Query("client_id") clientId: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("order_by") orderBy: String
    ): Deferred<List<UnsplashPhoto>>

    /**
     * Answers with a wrapper type rather than a bare list.
     */
    @GET("search/photos")
    fun searchPhotos(
        @Query("client_id") clientId: String,
        @Query("query") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Deferred<SearchResponse>

    /** Unsplash asks apps to hit a photo's download_location when the photo is used. */
    @GET
    suspend fun trackDownload(@Url url: String): ResponseBody
}
