package com.bravonex.app.newhome.model

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.SnsTemplateInfo

/**
 * A social template card of the home feed: its picture and the grid template it opens.
 */
class TemplateData(
        @SerializedName("id")
        private val id: Long = 0L,
        @SerializedName("thumbnail")
        private val imageUrl: String = "",
        @SerializedName("template_info")
        private val templateInfo: SnsTemplateInfo? = null
) {
    fun getId(): Long = id

    fun getImageUrl(): String = imageUrl

    fun getTemplateInfo(): SnsTemplateInfo? = templateInfo
}
