package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

/** The watermark entry of an unpacked grid template ("watermark" file). */
data class GridStyle(
    @SerializedName("identifier") val identifier: String? = null,
    @SerializedName("center") val center: String? = null,
    @SerializedName("scale") val scale: Float? = null,
    @SerializedName("alpha") val alpha: Float? = null
)
