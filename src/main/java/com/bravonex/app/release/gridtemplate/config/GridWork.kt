/*
 * Maps the pack's work JSON by SerializedName, and getTemplateType combines the optional
 * templateType with the isGridTemplate flag.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.grid.TemplateType

/**
 * Gson sets fields by name without running this constructor, so absent keys leave zero or null
 * whatever the Kotlin type.
 */
data class GridWork(
    // 是否是模板 1：是，0 不是
    @SerializedName("isGridTemplate") private val isGridTemplate: Int,
    // 重新排版的宽高比
    @SerializedName("ratio") private val ratio: Int,
    // 是否支持模糊
    @SerializedName("enableBlur") private val enableBlur: Int,
    @SerializedName("isSequentialPlayback") private val isSequentialPlayback: Float,

    // 是否有全局滤镜增强
    @SerializedName("hasGlobalFilter") val hasGlobalFilter: Int,
    @SerializedName("filterName") val filterName: String?,
    @SerializedName("filterMix") val filterMix: Float,
    // 全局滤镜增强值
    @SerializedName("globalEnhanceValueDic") val globalEnhanceValueDic: EnhanceValueDic?,
    // 全局特效
    @SerializedName("globalFXValueDic") private val globalFXValueDic: FxValueDic?,

    @SerializedName("templateType") private val _templateType: Int?
) {
    /**
     * An explicit templateType wins even if it disagrees with isGridTemplate. For example,
     * isGridTemplate 1 with no templateType gives the grid value.
     */
    fun getTemplateType(): Int {
        // 未指定 templateType 时：isGridTemplate 为 1 表示 grid，否则表示排版
        return _templateType ?: if(isGridTemplate == 1)
            TemplateType.TEMPLATE_TYPE_GRID.value
        else TemplateType.TEMPLATE_TYPE_SCRAPBOOK.value
    }
}
