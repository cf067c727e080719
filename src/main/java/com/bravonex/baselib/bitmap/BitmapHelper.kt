/*
 * Lets a caller draw through a matrix onto a scratch bitmap, then scales the top-left source
 * region of that drawing into a new bitmap of the output size. The scratch bitmap is freed before
 * returning, so only the output bitmap goes back to the caller.
 */
package com.bravonex.baselib.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect

internal class BitmapHelper {

    companion object {

        /**
         * Lets [callback] draw on a canvas transformed by [concatMatrix], then scales the
         * source region of that drawing into a new bitmap of the output size.
         */
        fun renderBitmap(
            retBitmapWidth: Int,
            retBitmapHeight: Int,
            srcBitmapWidth: Int,
            srcBitmapHeight: Int,
            outBitmapWidth: Int,
            outBitmapHeight: Int,
            concatMatrix: Matrix,
            callback: CanvasCallback,
            bitmapConfig: Bitmap.Config
        ): Bitmap {
            val canvasBitmap = Bitmap.createBitmap(retBitmapWidth, retBitmapHeight, bitmapConfig)
            val canvas = Canvas(canvasBitmap)
            // The filter turns on anti-aliasing and bitmap filtering for everything drawn here,
            // including what the callback draws.
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val outBitmap = Bitmap.createBitmap(outBitmapWidth, outBitmapHeight, bitmapConfig)
            val outCanvas = Canvas(outBitmap)
            outCanvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val paint = Paint()
            paint.isAntiAlias = true

            // The matrix must be concatenated before the callback runs so that every draw call it
            // makes is transformed.
            canvas.concat(concatMatrix)
            callback.draw(canvas)
            // The source rect always starts at (0,0), so only the top-left srcBitmapWidth by
            // srcBitmapHeight area is scaled to fill the whole output.
            outCanvas.drawBitmap(
                canvasBitmap,
                Rect(0, 0, srcBitmapWidth, srcBitmapHeight),
                Rect(0, 0, outBitmapWidth, outBitmapHeight),
                paint
            )
            // The scratch bitmap is recycled because nothing outside this method holds it.
            canvasBitmap.recycle()
            return outBitmap
        }
    }



    interface CanvasCallback {
        fun draw(canvas: Canvas)
    }
}
