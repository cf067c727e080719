package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

/** Shadow of a grid template's cells. */
data class GridShadow(
    @SerializedName("shadowColor") val color: String? = null,
    @SerializedName("shadowSize") val size: String? = null,
    @SerializedName("shadowBlur") val blur: Float? = null
)
