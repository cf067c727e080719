package com.bravonex.app.release.editpagetemplate.model

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.response.SnsBaseResponse

/**
 * 二编模板列表数据的响应格式。
 */
data class TemplateDataResponse(
    @SerializedName("data")
    val templateDataList: ArrayList<TemplateData> = ArrayList(),
) : SnsBaseResponse()
