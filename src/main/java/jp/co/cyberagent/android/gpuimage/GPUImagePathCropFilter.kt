/*
 * Builds a mask bitmap from an Android Path and hands it to the shape-crop base class through
 * setBitmap. The path is drawn white, filled and stroked, into a bitmap half the grid size, after
 * being scaled by 0.5 to fit. The grid size comes from setPath when it is positive, and otherwise
 * from the first output size. setCornerRadius redraws using the stored path, stroke and grid.
 */
package jp.co.cyberagent.android.gpuimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

class GPUImagePathCropFilter : GPUImageShapeCropFilter() {

    var path: Path? = null
        private set
    var cornerEffect: CornerPathEffect? = null
        private set
    private var gridWidth = 0
    private var gridHeight = 0
    private var strokeWidth = 2.0f

    fun setCornerRadius(radius: Float) {
        // The radius is halved to match the half-scale drawing. The mask is redrawn only when a
        // path is already set, and setPath skips the drawing while the stored grid is still 0.
        cornerEffect = CornerPathEffect(radius / 2)
        path?.let { path ->
            setPath(path, strokeWidth, gridWidth, gridHeight)
        }
    }

    fun setPath(path: Path, strokeWidth: Float, gridWidth: Int, gridHeight: Int) {
        this.path = path
        this.strokeWidth = strokeWidth
        // A grid size that is not positive stores the path and stroke but draws nothing. The
        // output size takes its place only while no grid has been stored.
        if (gridWidth > 0 && gridHeight > 0) {
            this.gridWidth = gridWidth
            this.gridHeight = gridHeight
            buildPathShapedMaskBitmap(gridWidth, gridHeight)
        }
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        // Only the first output size is taken. Once a grid is stored, later size changes neither
        // replace it nor redraw the mask.
        if (gridWidth == 0 && gridHeight == 0) {
            gridWidth = width
            gridHeight = height
            buildPathShapedMaskBitmap(width, height)
        }
    }

    private fun buildPathShapedMaskBitmap(width: Int, height: Int) {
        if (path != null) {
            // Example: an 800x600 grid gives a 400x300 bitmap, and the path is scaled by 0.5 to
            // fit it.
            val imageBitmap = Bitmap.createBitmap(
                width / 2,
                height / 2,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(imageBitmap)
            val scaledPath = Path()
            val matrix = Matrix()
            matrix.setScale(0.5f, 0.5f)
            path!!.transform(matrix, scaledPath)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = strokeWidth
            paint.pathEffect = cornerEffect
            paint.shader = null
            paint.color = Color.WHITE
            canvas.drawPath(scaledPath, paint)
            setBitmap(imageBitmap, true, true)
        }
    }
}
