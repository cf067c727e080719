package com.bravonex.app.release.decoder

/**
 * Adds spacing and column count to GridLayoutBase.
 */
interface LayoutMetrics : GridLayoutBase {
    val spacingRatio: Float
    val columnCount: Int
}
