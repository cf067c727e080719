/*
 * Retrofit service with one GET call returning update info wrapped in a Deferred response.
 */
package com.bravonex.app.cmscn

import kotlinx.coroutines.Deferred
import retrofit2.http.GET

interface CmsCnApi {
    /**
     * CMS国内 客户端更新信息
     */
    @GET("versionMap/updateInfo")
    fun getUpdateInfoAsync(): Deferred<CmsCnResponse<AppUpdateInfo>>
}
