/*
 * Composites one photo per layout cell into a single ARGB bitmap of the requested size.
 * composeGrid checks that the photo count matches the cell count, gets masks from BitmapLoader,
 * and passes each photo, its mask and its cell to drawCell. drawCell cuts the photo to the mask
 * shape, then scales, rotates and places it with one matrix, using computeOffset for the position.
 */
package com.bravonex.app.release.layoutpreview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.ThumbnailUtils
import androidx.core.graphics.applyCanvas
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.app.release.gridtemplate.config.CustomLayoutInfo
import com.bravonex.app.utils.svg.BitmapLoader
import kotlin.math.PI

class GridLayoutRenderer(private val context: Context) {

    private val bitmapCache by lazy { BitmapLoader(context) }

    fun composeGrid(
        width: Int,
        height: Int,
        bitmapData: List<Bitmap>,
        layout: CustomGridLayout?
    ): Bitmap? {
        // A null layout counts as zero cells, so with no layout only an empty photo list gets past
        // this check, and a blank bitmap is returned.
        if (bitmapData.size != (layout?.customLayout?.size ?: 0)) return null

        val placeholders = bitmapCache.loadMasks(width, height, layout)
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        bitmapData.forEachIndexed { index, bitmap ->
            val cell = layout?.customLayout?.getOrNull(index) ?: return@forEachIndexed
            // Masks are looked up by the key derived from each cell's extraInfo, and drawCell
            // skips a cell whose key has no mask.
            val key = bitmapCache.getKey(cell.extraInfo)
            drawCell(canvas, bitmap, placeholders[key], cell)
        }
        return result
    }

    private fun drawCell(
        canvas: Canvas,
        bitmap: Bitmap,
        info: BitmapLoader.CellBitmapInfo?,
        cell: CustomLayoutInfo
    ) {
        if (info == null) return

        // Mask the photo with the cell shape (SRC_IN keeps only the cell's opaque area)
        val clipped = info.bitmap.copy(Bitmap.Config.ARGB_8888, true).applyCanvas {
            val p = Paint().apply {
                style = Paint.Style.FILL
                isAntiAlias = true
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            // The photo is center-cropped and scaled to exactly the mask's size, so the SRC_IN
            // draw fills the whole mask.
            val thumb = ThumbnailUtils.extractThumbnail(
                bitmap,
                info.bitmap.width,
                info.bitmap.height
            )
            drawBitmap(thumb, Matrix(), p)
        }

        val matrix = Matrix()
        // The longer side of the masked bitmap is fitted to the matching canvas side and then
        // multiplied by the cell scale. For example, a 200x100 mask on a 1000-wide canvas with
        // scale 1 gives sf = 5.
        val sf = if (clipped.width > clipped.height) {
            canvas.width / clipped.width.toFloat() * (cell.scale ?: 1f)
        } else {
            canvas.height / clipped.height.toFloat() * (cell.scale ?: 1f)
        }

        matrix.postScale(sf, sf)

        // Angle is stored in radians
        val degree = ((cell.angle ?: 0f) * 180 / PI).toFloat()
        // The pivot is the center of the scaled bitmap, so the bitmap rotates in place and the
        // later translate still positions that center.
        matrix.postRotate(degree, clipped.width * sf / 2, clipped.height * sf / 2)

        val transformedWidth = clipped.width * sf
        val transformedHeight = clipped.height * sf
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        val centerX = cell.center?.get(0) ?: 0f
        val centerY = cell.center?.get(1) ?: 0f

        val (tx, ty) = computeOffset(transformedWidth, transformedHeight, canvasWidth, canvasHeight, centerX, centerY)
        matrix.postTranslate(tx, ty)
        canvas.drawBitmap(clipped, matrix, null)
        clipped.recycle()
    }

    // Center is given as a fraction of the canvas size
    private fun computeOffset(
        cellWidth: Float, cellHeight: Float,
        canvasWidth: Float, canvasHeight: Float,
        centerX: Float, centerY: Float
    ): Pair<Float, Float> {
        // For example, a 400x300 cell with center (0.5, 0.5) on a 1000x800 canvas gives an offset
        // of (300, 250).
        val translateX = canvasWidth * centerX - cellWidth / 2
        val translateY = canvasHeight * centerY - cellHeight / 2
        return Pair(translateX, translateY)
    }
}
