package com.bravonex.app.release.gridtemplate.util

/** The background a grid template applies: border shape, colour, pattern indexes and custom image path. */
data class BackgroundSettings(
    val backgroundShape: Int?,
    val backgroundColor: Int?,
    val backgroundPattern0: Int?,
    val backgroundPattern1: Int?,
    val backgroundPath: String?
)
