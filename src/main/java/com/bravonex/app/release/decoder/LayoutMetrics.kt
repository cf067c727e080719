package com.bravonex.app.release.decoder

/**
 * Adds the frame rate and colour format to GridLayoutBase.
 */
interface LayoutMetrics : GridLayoutBase {
    val frameRate: Float
    val colorFormat: Int
}
