/*
 * One suspend GET returns the template list; its leading-slash path replaces any path in the base
 * URL.
 */
package com.bravonex.app.release.editpagetemplate.model

import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Retrofit 接口定义：拉取二编模板列表。
 */
interface TemplateListApi {
    @GET("/v1/template/edit_page")
    suspend fun getTemplateList(
        @QueryMap param: Map<String, String>
    ): TemplateDataResponse
}
