package com.bravonex.app.cmscn

import kotlinx.coroutines.Deferred
import retrofit2.c.f_2

/**
 * Retrofit interface for the CMS service; calls return Deferred, so callers must await them inside
 * a coroutine.
 */
interface CmsCnApi {
    /**
     * CMS国内 客户端更新信息
     */
    @f_2(a = "versionMap/updateInfo")
    fun getUpdateInfoAsync(): Deferred<CmsCnResponse<AppUpdateInfo>>
}
