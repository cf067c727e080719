/*
 * Holds the parameters for one video cut: source and output paths, strip and scale flags, and the
 * output duration.
 */
package com.bravonex.app.videogrid

data class CutVideoInfo(
    val sourcePath: String,
    val outputPath: String,
    val needStripLength: Boolean,
    val needScaleDown: Boolean,
    val outputDuration: Float
)
