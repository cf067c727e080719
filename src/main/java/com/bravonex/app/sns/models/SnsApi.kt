/*
 * Declares a Retrofit service for email and OAuth login, email signup, logout and the user profile
 * and avatar endpoints, each returning a Deferred of its response model. Calls that act on the
 * signed-in user take caller-supplied headers through HeaderMap. The login and signup calls send
 * no extra headers.
 */
package com.bravonex.app.sns.models

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT

interface SnsApi {
    @POST("/v1/user/email/login")
    fun emailLogin(
        @Body body: SnsModel.EamilLoginParam
    ): Deferred<SnsModel.AuthReqRsp>

    /**
     * Signup sends the same parameter type as email login and gets the same response type.
     */
    @POST("/v1/user/email/signup")
    fun emailSignUp(
        @Body body: SnsModel.EamilLoginParam
    ): Deferred<SnsModel.AuthReqRsp>

    @POST("/v1/user/oauth/login")
    fun userLogin(
        @Body body: SnsModel.AuthLoginParam
    ): Deferred<SnsModel.AuthReqRsp>

    @POST("/v1/user/logout")
    fun logout(
        @HeaderMap headers: Map<String, String>,
        @Body body: SnsModel.AuthLogoutParam
    ): Deferred<SnsModel.AuthLogoutReqRsp>

    @GET("/v1/user/profile")
    fun getUserProfile(
        @HeaderMap headers: Map<String, String>
    ): Deferred<SnsModel.AuthReqRsp>

    @GET("/v1/user/profile/download")
    fun downloadUserProfile(
        @HeaderMap headers: Map<String, String>
    ): Deferred<SnsModel.DownloadProfileRsp>

    /**
     * Only the profile update fixes Content-Type to JSON; the avatar upload sends a raw
     * RequestBody whose media type comes from the body itself.
     */
    @Headers("Content-Type: application/json")
    @PUT("/v1/user/profile")
    fun updateUserProfile(
        @HeaderMap headers: Map<String, String>,
        @Body body: SnsModel.UpdateProfileParam
    ): Deferred<SnsModel.AuthReqRsp>

    @PUT("/v1/user/avatar")
    fun updateUserAvatar(
        @HeaderMap headers: Map<String, String>,
        @Body file: RequestBody
    ): Deferred<SnsModel.AuthReqRsp>

    @DELETE("/v1/user/profile")
    fun deleteUserProfile(
        @HeaderMap headers: Map<String, String>
    ): Deferred<SnsModel.AuthReqRsp>
}
