/*
 * Renders a layout preview bitmap from grid images, each placed in a polygonal cell whose corners
 * are given in percent (0 to 100) of the output size. renderLayout walks the images in order and
 * calls buildCell for each one. buildCell crops the photo to its cell and masks it, either with
 * the cell polygon from buildPath or with a loaded swap bitmap. The results are collected in a
 * SparseArray keyed by image index. compositeCells draws every cell onto one canvas and recycles
 * each cell bitmap, so cells cannot be reused once composited.
 */
package com.bravonex.app.release.layoutpreview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextUtils
import android.util.SparseArray
import com.bravonex.app.release.BitmapPool
import com.bravonex.app.release.GridImage

class LayoutPreviewRenderer {
    /**
     * Pairs a cell bitmap with the matrix that positions and scales it on the output canvas.
     */
    inner class PlacedBitmap(cachePic: Bitmap, locateMatrix: Matrix) {
        val bitmap: Bitmap = cachePic
        val matrix: Matrix = locateMatrix
    }

    /**
     * Starts from 100, so the result never exceeds the top of the percent range; an empty list or
     * an axis other than 0 or 1 returns 100.
     */
    private fun minCoord(points: List<PointF>, axis: Int): Float {
        var min = 100f
        for (point in points) {
            when (axis) {
                0 -> min = Math.min(min, point.x)
                1 -> min = Math.min(min, point.y)
            }
        }
        return min
    }

    /**
     * Starts from 0, so an empty list or an axis other than 0 or 1 returns 0.
     */
    private fun maxCoord(points: List<PointF>, axis: Int): Float {
        var max = 0f
        for (point in points) {
            when (axis) {
                0 -> max = Math.max(max, point.x)
                1 -> max = Math.max(max, point.y)
            }
        }
        return max
    }

    // Moves every point one unit off the 0/100 edges and one unit toward the centroid.
    private fun normalizePoints(points: List<PointF>): ArrayList<PointF> {
        val normalized = ArrayList<PointF>()
        var sumX = 0f
        var sumY = 0f
        for (point in points) {
            sumX += point.x
            sumY += point.y
        }
        // Centroid used to pull points inward: for corners (0,0),(100,0),(100,100),(0,100) it is
        // (50,50), so (0,0) becomes (1,1) by the edge rule and then (2,2) by the centroid rule.
        val avgX = sumX / points.size
        val avgY = sumY / points.size
        for (point in points) {
            val p = PointF()
            p.x = point.x
            p.y = point.y
            if (p.x == 0f) p.x += 1f else if (p.x == 100f) p.x -= 1f
            if (p.y == 0f) p.y += 1f else if (p.y == 100f) p.y -= 1f
            if (p.x < avgX) p.x += 1f else if (p.x > avgX) p.x -= 1f
            if (p.y < avgY) p.y += 1f else if (p.y > avgY) p.y -= 1f
            normalized.add(p)
        }
        return normalized
    }

    private fun buildCell(
        width: Int, height: Int, image: GridImage, swap: String
    ): PlacedBitmap? {
        // Returns null before any allocation when the image has no usable bitmap, so renderLayout
        // leaves that cell out.
        val bitmap = image.bitmap ?: return null
        if (bitmap.isRecycled) return null

        val gridConfig = image.gridConfig
        // Only an empty swap path gets inset points; any non-empty swap, including the text
        // "null", uses a copy of the raw corner points.
        val points: List<PointF> = if (TextUtils.isEmpty(swap)) {
            normalizePoints(gridConfig.originalPoints)
        } else {
            ArrayList(gridConfig.originalPoints)
        }

        val minX = minCoord(points, 0)
        val minY = minCoord(points, 1)
        // Cell bounds in pixels: with width 1000 and x running from 20 to 70, startX is 200 and
        // cellWidth is 500.
        val startX = minX / 100f * width
        val startY = minY / 100f * height
        val cellWidth = maxCoord(points, 0) / 100f * width - startX
        val cellHeight = maxCoord(points, 1) / 100f * height - startY

        val matrix = Matrix()
        val maskBitmap: Bitmap
        val targetBitmap: Bitmap

        if (TextUtils.isEmpty(swap) || "null" == swap) {
            val scaleX = cellWidth / bitmap.width
            val scaleY = cellHeight / bitmap.height
            // The larger scale makes the photo cover the whole cell and crops the overflow: a
            // 100x100 photo in a 200x100 cell gets scale 2, tx 0 and ty -50, cutting 50 pixels off
            // the top and the bottom.
            val scale = Math.max(scaleX, scaleY)
            val tx = (cellWidth - bitmap.width * scale) / 2f
            val ty = (cellHeight - bitmap.height * scale) / 2f
            matrix.setTranslate(tx, ty)
            matrix.preScale(scale, scale)

            val path = buildPath(width, height, points)
            val pathPaint = Paint()
            pathPaint.color = Color.WHITE
            // A cell under one pixel wide or high gives a zero size here, and createBitmap throws
            // for that.
            val w = cellWidth.toInt()
            val h = cellHeight.toInt()
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(maskBitmap)
            maskCanvas.drawPath(path, pathPaint)
            targetBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } else {
            // The swap image is requested at cell size, and a null result drops the cell; the
            // loaded bitmap's actual size then drives the photo scale and the target size, and its
            // alpha acts as the mask.
            val swapBitmap = BitmapPool.getInstance().loadBitmap(
                swap, cellWidth.toInt(), cellHeight.toInt()
            ) ?: return null
            val scaleX = swapBitmap.width / bitmap.width.toFloat()
            val scaleY = swapBitmap.height / bitmap.height.toFloat()
            val scale = scaleX.coerceAtLeast(scaleY)
            val tx = (swapBitmap.width - bitmap.width * scale) / 2f
            val ty = (swapBitmap.height - bitmap.height * scale) / 2f
            matrix.setTranslate(tx, ty)
            matrix.preScale(scale, scale)
            maskBitmap = swapBitmap
            targetBitmap = Bitmap.createBitmap(
                swapBitmap.width, swapBitmap.height, Bitmap.Config.ARGB_8888
            )
        }

        val targetCanvas = Canvas(targetBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // DST_IN keeps photo pixels already drawn only where the mask is opaque, so the photo must
        // be drawn before the mask.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        targetCanvas.drawBitmap(bitmap, matrix, null)
        targetCanvas.drawBitmap(maskBitmap, 0f, 0f, paint)
        paint.xfermode = null

        // Maps the target back onto its cell: a 100-pixel-wide swap target in a 200-pixel cell
        // gets an x scale of 2.
        val cellMatrix = Matrix()
        cellMatrix.setTranslate(startX, startY)
        cellMatrix.preScale(
            cellWidth / targetBitmap.width,
            cellHeight / targetBitmap.height
        )
        return PlacedBitmap(targetBitmap, cellMatrix)
    }

    /**
     * Connects the points in list order and closes back to the first one; each point is shifted by
     * the minimums, so the polygon sits in cell-local pixels matching a mask drawn from the
     * origin.
     */
    private fun buildPath(width: Int, height: Int, points: List<PointF>): Path {
        val path = Path()
        val minX = minCoord(points, 0)
        val minY = minCoord(points, 1)
        for (i in points.indices) {
            if (i == 0) {
                path.moveTo(
                    (points[i].x - minX) / 100f * width,
                    (points[i].y - minY) / 100f * height
                )
            } else {
                path.lineTo(
                    (points[i].x - minX) / 100f * width,
                    (points[i].y - minY) / 100f * height
                )
            }
        }
        path.close()
        return path
    }

    private fun compositeCells(
        width: Int, height: Int, cells: SparseArray<PlacedBitmap>
    ): Bitmap? {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) ?: return null
        val canvas = Canvas(result)
        // SparseArray iterates keys in ascending order, so where cells overlap, a higher image
        // index is drawn over lower ones.
        for (i in 0 until cells.size()) {
            val cell = cells.valueAt(i)
            if (cell != null) {
                canvas.drawBitmap(cell.bitmap, cell.matrix, null)
                if (!cell.bitmap.isRecycled) {
                    // Each cell bitmap is freed right after drawing, which leaves the returned
                    // bitmap holding the only copy.
                    cell.bitmap.recycle()
                }
            }
        }
        return result
    }

    fun renderLayout(
        width: Int, height: Int, bitmapData: List<GridImage>, swapPaths: List<String>?
    ): Bitmap? {
        val cells = SparseArray<PlacedBitmap>()
        // An empty list yields null, while a list whose images are all skipped yields a blank
        // transparent bitmap.
        if (bitmapData.isEmpty()) return null
        var index = 0
        for (i in bitmapData.indices) {
            val image = bitmapData[i]
            index = i
            // A missing or recycled bitmap skips only that image; later images are still placed.
            val bmp = image.bitmap ?: continue
            if (bmp.isRecycled) continue
            // Images beyond the end of swapPaths, or all images when it is null, get the empty
            // path and therefore the polygon mask.
            val cell: PlacedBitmap? = if (swapPaths != null && swapPaths.size > i) {
                buildCell(width, height, image, swapPaths[i])
            } else {
                buildCell(width, height, image, "")
            }
            if (cell != null) {
                cells.put(index, cell)
            }
            index++
        }
        return compositeCells(width, height, cells)
    }
}
