/*
 * A single instance holds one array per photo count, from one to sixteen, and each array's one
 * entry equals its count. The private constructor leaves getInstance as the only way to reach
 * them.
 */
package com.bravonex.app.common

/**
 * The free collage's start layout for each photo count: how many cells the app's own
 * CollageLayoutGenerator cuts the canvas into (BitmapPool.getGridParams), one cell per photo.
 */
class LayoutPresets private constructor() {
    val onePhoto = intArrayOf(1)
    val twoPhotos = intArrayOf(2)
    val threePhotos = intArrayOf(3)
    val fourPhotos = intArrayOf(4)
    val fivePhotos = intArrayOf(5)
    val sixPhotos = intArrayOf(6)
    val sevenPhotos = intArrayOf(7)
    val eightPhotos = intArrayOf(8)
    val ninePhotos = intArrayOf(9)
    val tenPhotos = intArrayOf(10)
    val elevenPhotos = intArrayOf(11)
    val twelvePhotos = intArrayOf(12)
    val thirteenPhotos = intArrayOf(13)
    val fourteenPhotos = intArrayOf(14)
    val fifteenPhotos = intArrayOf(15)
    val sixteenPhotos = intArrayOf(16)

    companion object {
        // The instance is built when the companion loads, before the first getInstance call.
        private val instance = LayoutPresets()

        @JvmStatic
        fun getInstance(): LayoutPresets = instance
    }
}
