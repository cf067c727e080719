/*
 * Holds a watermark picture and its fit scale as two independent mutable fields; the scale starts
 * at 1, and nothing here ties it to the bitmap.
 */
package com.bravonex.app.watermark

import android.graphics.Bitmap

/**
 * A built watermark picture and the scale that fits it to the size its item asked for
 * (1 when the picture is already at that size).
 */
class WatermarkBitmap {
    private var bitmap: Bitmap? = null
    private var scale: Float = 1f

    fun getBitmap(): Bitmap? = bitmap

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    fun getScale(): Float = scale

    fun setScale(scale: Float) {
        this.scale = scale
    }
}
