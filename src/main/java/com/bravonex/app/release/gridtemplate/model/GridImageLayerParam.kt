/*
 * Mutable per-image transform holding flips, scale, rotation angle and an optional percent-based
 * center.
 */
package com.bravonex.app.release.gridtemplate.model

data class GridImageLayerParam(
    var hFlipped: Boolean = false,
    var vFlipped: Boolean = false,
    var scale: Float = 1f,
    var angle: Float = 0f,
    var centerPositionByPercent: Pair<Float, Float>? = null
)
