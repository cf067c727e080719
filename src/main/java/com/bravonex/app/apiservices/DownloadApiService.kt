/*
 * Declares Retrofit endpoints that fetch a whole response body by GET or by POST with headers and
 * an optional body. The GET path is marked encoded, so its slashes and escapes are not re-escaped.
 */
package com.bravonex.app.apiservices

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface DownloadApiService {

    @GET("{path}")
    fun getFile(
        @Path("path", encoded = true) path: String
    ): Deferred<ResponseBody>

    @POST("{path}")
    fun getFileWithPost(
        @Path("path") path: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody?
    ): Deferred<ResponseBody>
}
