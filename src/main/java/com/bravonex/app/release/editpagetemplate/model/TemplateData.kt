package com.bravonex.app.release.editpagetemplate.model

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.SnsTemplateInfo

/**
 * 二编模板上的单个模板。
 */
data class TemplateData(
    @SerializedName("pid")
    val pid: Long = 0L,

    @SerializedName("thumbnail")
    val thumbnail: String = "",

    @SerializedName("template")
    val templateUrl: String = "",

    @SerializedName("template_info")
    val templateInfoJson: String = "",

    var gridTemplateInfo: SnsTemplateInfo? = null,
)
