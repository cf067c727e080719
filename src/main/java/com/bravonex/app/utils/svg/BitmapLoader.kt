/*
 * Each cell of the layout gets a size from the canvas width, then a bitmap from an SVG next to its
 * mask path, from the mask file itself, or a plain square, and the opaque part of that bitmap is
 * measured. A mask key is loaded only once even when several cells share it. A cell whose bitmap
 * fails or is missing is left out of the map.
 */
package com.bravonex.app.utils.svg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.baselib.util.AppLog
import com.caverock.androidsvg.SVG
import java.io.File
import java.io.FileInputStream

/**
 * Loads the cell masks of a custom grid layout (an SVG, or else the bitmap the layout names),
 * rendered for a canvas of the given size and keyed by mask path without its extension.
 */
class BitmapLoader(context: Context) {

    /** A rendered mask; the shape covers displayWidth x displayHeight, starting -offsetX, -offsetY into the bitmap. */
    class CellBitmapInfo(val bitmap: Bitmap, val displayWidth: Float, val displayHeight: Float, val offsetX: Float, val offsetY: Float)

    /** Where a layout puts a cell: scale (of the canvas width), centre (fractions of the canvas), rotation (radians), length and the layout's size. */
    class GridItemStyle(val scale: Float, val center: Pair<Float, Float>, val rotation: Float, val length: Int, val gridSize: Pair<Int, Int>)

    /**
     * "shapes/heart.png" gives "shapes/heart"; a path without a dot is kept whole.
     */
    fun getKey(path: String): String = path.substringBeforeLast('.')

    fun loadMasks(width: Int, height: Int, layout: CustomGridLayout?): HashMap<String, CellBitmapInfo> {
        val masks = HashMap<String, CellBitmapInfo>()
        /**
         * A null layout or a null cell list returns the empty map.
         */
        for (cell in layout?.customLayout ?: return masks) {
            val key = getKey(cell.extraInfo)
            if (masks.containsKey(key)) continue
            // a cell is drawn at scale x the canvas width on its longer side
            val target = (width * (cell.scale ?: 0f)).toInt().takeIf { it > 0 } ?: minOf(width, height)
            val bitmap = try {
                // An empty mask path gives the square; otherwise "key.svg" is tried first, and the
                // mask file is decoded when that SVG is absent or has no size.
                if (cell.extraInfo.isEmpty()) square(target) else render("$key.svg", target) ?: decode(cell.extraInfo, target)
            } catch (e: Exception) {
                AppLog.warn("mask ${cell.extraInfo}: $e")
                null
            } ?: continue
            masks[key] = measure(bitmap)
        }
        return masks
    }

    private fun render(path: String, target: Int): Bitmap? {
        if (!File(path).exists()) return null
        val svg = FileInputStream(path).use { SVG.getFromInputStream(it) }
        val box = svg.documentViewBox
        // The size comes from the document width and height, falling back to the view box; with
        // neither, the SVG is skipped.
        val w = if (svg.documentWidth > 0) svg.documentWidth else box?.width() ?: return null
        val h = if (svg.documentHeight > 0) svg.documentHeight else box?.height() ?: return null
        // The longer side is scaled to target: a 200 x 100 SVG at target 540 renders to 540 x 270.
        val scale = target / maxOf(w, h)
        val bitmap = Bitmap.createBitmap(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap), RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()))
        return bitmap
    }

    /** The mask of a cell with no mask file: an opaque square. */
    private fun square(target: Int): Bitmap =
        Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }

    private fun decode(path: String, target: Int): Bitmap? {
        val src = BitmapFactory.decodeFile(path) ?: return null
        // The same rule applies to a raster mask: 1000 x 500 at target 540 becomes 540 x 270, and
        // each side stays at least 1 pixel.
        val scale = target.toFloat() / maxOf(src.width, src.height)
        return Bitmap.createScaledBitmap(src, maxOf(1, (src.width * scale).toInt()), maxOf(1, (src.height * scale).toInt()), true)
    }

    /** The shape's extent is the bounding box of the mask's opaque pixels. */
    private fun measure(bitmap: Bitmap): CellBitmapInfo {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        var left = w; var top = h; var right = -1; var bottom = -1
        for (y in 0 until h) for (x in 0 until w) {
            // Any pixel with nonzero alpha counts as part of the shape.
            if (pixels[y * w + x] ushr 24 != 0) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        // A fully transparent mask keeps the whole bitmap as its extent, with no offset.
        if (right < 0) return CellBitmapInfo(bitmap, w.toFloat(), h.toFloat(), 0f, 0f)
        // E.g. opaque pixels in columns 10 to 89 give displayWidth 80 and offsetX -10.
        return CellBitmapInfo(bitmap, (right - left + 1).toFloat(), (bottom - top + 1).toFloat(), -left.toFloat(), -top.toFloat())
    }
}
