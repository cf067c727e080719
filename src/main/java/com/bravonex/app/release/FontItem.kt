package com.bravonex.app.release

import android.graphics.Typeface
import com.bravonex.app.resources.font.FontResourceInfo

/** A font a grid template may name: where its file is and whether it is there yet (state). */
data class FontItem(
    val title: String,
    val fontName: String,
    val state: PageState,
    val fontPath: String,
    val typeFace: Typeface?,
    val loaderInfo: FontResourceInfo?
)
