/*
 * Draws one image inside a polygon grid cell onto a GL canvas surface, and applies the user's pan,
 * zoom, rotation and mirroring to it. Each frame, updateImageMatrix rebuilds imageMatrix from the
 * shared `image` state, baseScale and the grid offsets. drawContent then picks one of three render
 * paths, recorded in cacheMode, by fit or corner mode and API level, and strokes a solid or dashed
 * border on top. While dragging, the matrix snaps the image to canvas edges or the center, and
 * drawGuides shows center lines. setItem, and an assignment to `image`, must come before any
 * drawing because both are lateinit. Editing methods mutate `image` and call invalidate, which
 * draws a frame at once or queues one until the surface is valid.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposePathEffect
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.graphics.drawable.shapes.Shape
import android.os.Build
import android.util.AttributeSet
import android.view.Surface
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.infoc.gridplus.GridElementEvent
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.app.release.gl.GLCanvasView
import com.bravonex.baselib.support.ifAllValid
import com.bravonex.baselib.util.AppLog
import com.bravonex.imagelib.bitmap.BitmapUtils
import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Also serves as a GridController. item and image are lateinit, so any draw, getItem or magnet
 * calculation before setItem and an image assignment throws.
 */
class GLGridCanvasView(context: Context, attrs: AttributeSet) : GLCanvasView(context, attrs), GridController {

    /**
     * Extra factor multiplied into getScale only; the centering terms in getXTranslate and
     * getYTranslate do not include it.
     */
    var gridScale: Float = 1.0f

    /**
     * Set by updateBaseScaleState so that image.scale 1 either covers or fits the canvas. Both
     * getScale and the translation terms use it.
     */
    private var baseScale: Float = 1.0f

    var contentLayoutIndex: String = ""

    /**
     * Alias: reads and writes go straight to contentLayoutIndex.
     */
    var layoutIndex: String
        get() = contentLayoutIndex
        set(value) {
            contentLayoutIndex = value
        }

    /**
     * Pixel shift added after centering in getXTranslate; gridOffsetY does the same in
     * getYTranslate.
     */
    var gridOffsetX: Float = 0f

    var gridOffsetY: Float = 0f

    /**
     * When true, drawContent strokes outlinePath with borderPaint on every frame.
     */
    private var selectedState: Boolean = false

    lateinit var image: EditImage

    /**
     * When true, drawContent always takes the rounded-rectangle cache path (cacheMode 1), whatever
     * the fit state or shape.
     */
    private var cornerBorderMode: Boolean = false

    /**
     * Chooses fit or cover in updateBaseScaleState, and for regular shapes selects the cache path;
     * setFitMode writes it.
     */
    var isFit: Boolean = false

    var contentDegrees: Float = 0f

    /**
     * Alias for contentDegrees. That value is added to image.degrees in the matrix rotation, and
     * any nonzero value disables clampToBounds.
     */
    var gridRotationDegrees: Float
        get() = contentDegrees
        set(value) {
            contentDegrees = value
        }

    /**
     * Optional alpha mask, composited with DST_IN through maskMatrix so the image is kept only
     * where the mask is opaque.
     */
    private var mask: Bitmap? = null

    /**
     * Cell size in pixels; borderPath scales the percentage vertices by it. Only setItem writes
     * it.
     */
    var layoutWidth: Int = 0
        private set

    var layoutHeight: Int = 0
        private set

    /**
     * Source image. While null or recycled, drawContent returns without drawing anything.
     */
    private var contentBitmap: Bitmap? = null

    /**
     * Cell polygon; setItem must assign it before any other member reads it.
     */
    private lateinit var item: GridShape

    private var layoutMode: Int = 2
    /**
     * Snap and guide checks all compare with a strict `<`, so a value of 0 turns every snap,
     * magnet flag and guide line off.
     */
    private var snapThreshold: Float = 0f

    /**
     * Border stroke width. borderPath insets each vertex by half of it.
     */
    var linewidth: Float = 2.0f

    /**
     * One-shot flag: drawContent clears it after stroking the dashed outline once, so the dash
     * shows for a single frame unless set again.
     */
    var showDashEffect: Boolean = false

    /**
     * Message codes sent to imageEditor's handler when a draw fails and no editorActivity is set.
     */
    val UPDATE_PROGRESS: Int = 2
    val SAVE_FAILED: Int = 6

    private var imageEditor: ImageEditor? = null
    private var editorActivity: EditorActivity? = null
    /**
     * When true, updateBaseScaleState reports orientation 1 for portrait or square bitmaps and 2
     * for landscape ones to ImageContainer.
     */
    private var isAutoOrient: Boolean = false
    private var canvasListener: CanvasListener? = null

    /**
     * Set by setBitmap; drawContent draws nothing until it is true.
     */
    private var isBitmapfinished: Boolean = false
    /**
     * Enables snapping in updateImageMatrix and guide lines in drawContent.
     */
    private var isMoving: Boolean = false
    /**
     * Offsets including the last snap shift, recomputed on each matrix update; restoreSavedOffset
     * writes them back into image to make a snap permanent.
     */
    private var savedX: Float = 0f
    private var savedY: Float = 0f
    /**
     * Selects the larger zoom-out minimum and enables clampToBounds.
     */
    private var imageFitView: Boolean = false
    /**
     * Forces borderPath to rebuild outlinePath on the next matrix update; setItem sets it.
     */
    private var pathDirty: Boolean = false
    /**
     * Set by any change that makes cached pixels stale, so the active render path rebuilds its
     * layer.
     */
    private var needsRedraw: Boolean = false
    /**
     * True when the pool could not supply a full-size bitmap. Drawing then scales the matrix by
     * 0.5 and uses a half-size path.
     */
    private var halfResolution: Boolean = false

    // 1: rounded-corner cache, 2: direct masking, 3: offscreen layer
    private var cacheMode: Int = 0
    /**
     * Holds the pixels of whichever render path cacheMode names; a mode change rebuilds it.
     */
    private var cacheBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null

    /**
     * Border path in cell coordinates, built lazily in updateImageMatrix.
     */
    private var outlinePath: Path? = null
    private var paintFilter: PaintFlagsDrawFilter? = null
    private var dashEffect: DashPathEffect? = null
    private var cornerEffect: CornerPathEffect? = null
    /**
     * Dash effect composed with corner rounding. It is rebuilt whenever cornerEffect changes, and
     * is null while dashEffect is null.
     */
    private var combinedEffect: ComposePathEffect? = null
    /**
     * Created in setBitmap. DST_IN keeps destination pixels only where the source is opaque.
     */
    private var dstInXfermode: PorterDuffXfermode? = null
    /**
     * Bitmap shader over contentBitmap that fills the rounded rectangle in cache mode 1.
     */
    private var shader: Shader? = null
    /**
     * Rectangle covering the whole bitmap, which cornerEffect rounds in cache mode 1.
     */
    private var compatPathShape: PathShape? = null

    private val rectPath = Path()
    private val imagePaint = Paint()
    private val borderPaint = Paint()
    private val shapeDrawable = ShapeDrawable()
    private val imageMatrix = Matrix()
    private val maskMatrix = Matrix()
    private val guideRect = RectF()
    private val guidePaint = Paint()
    /**
     * Top-left, bottom-right and center of the bitmap as x,y pairs; setBitmap rebuilds it.
     */
    private var originalPoints = FloatArray(6)
    /**
     * Screen positions of originalPoints as of the last snap-aware update; drawGuides, alignToGrid
     * and calculatePositionToDirty read them.
     */
    private val transformedPoints = FloatArray(6)

    /**
     * Zoom-out minimum returned by getZoomOutMin when imageFitView is set, and 0.1 otherwise.
     */
    private val fitZoomOutMin: Float = 1f
    private val defaultZoomOutMin: Float = 0.1f
    private val zoomInMax: Float = 10f

    /**
     * Order matters: mirror about the bitmap center, rotate about it, scale from the origin, then
     * translate so the scaled box lands centered plus offsets. Because the matrix is reset each
     * call, a later 0.5 post-scale never accumulates.
     */
    private fun updateImageMatrix(bitmap: Bitmap) {
        val matrix = imageMatrix
        matrix.reset()
        // mirror and vmirror are ±1; -1 flips the bitmap about its center.
        matrix.postScale(image.mirror.toFloat(), image.vmirror.toFloat(), bitmap.width / 2f, bitmap.height / 2f)
        matrix.postRotate(image.degrees + contentDegrees, bitmap.width / 2f, bitmap.height / 2f)
        val scale = getScale()
        matrix.postScale(scale, scale)
        matrix.postTranslate(getXTranslate(), getYTranslate())
        val current = image
        // Reset to the unsnapped offsets each time, so without a snap restoreSavedOffset changes
        // nothing.
        savedX = current.offsetX
        savedY = current.offsetY
        // Points 0 and 2 bound the image only at multiples of 90 degrees, so edge snaps need that
        // condition; the center snap works at any angle. Example: width 1080, threshold 20, minX
        // 12 gives dx -12, moving the left edge to 0.
        if (isMoving && !item.hasIrRegular) {
            imageMatrix.mapPoints(transformedPoints, originalPoints)
            val minX = min(transformedPoints[0], transformedPoints[2])
            val minY = min(transformedPoints[1], transformedPoints[3])
            val maxX = max(transformedPoints[0], transformedPoints[2])
            val maxY = max(transformedPoints[1], transformedPoints[3])
            val centerXOffset = transformedPoints[4] - width / 2
            val centerYOffset = transformedPoints[5] - height / 2
            // snap to the nearest edge or to the center while dragging
            val dx = if (current.degrees % 90 == 0 && minX > 0 && minX < snapThreshold) {
                -minX
            } else if (current.degrees % 90 == 0 && maxX < width && width - maxX < snapThreshold) {
                width - maxX
            } else if (abs(centerXOffset) < snapThreshold) {
                -centerXOffset
            } else {
                0f
            }
            var dy = 0f
            if (current.degrees % 90 == 0 && minY > 0 && minY < snapThreshold) {
                dy = -minY
            } else if (current.degrees % 90 == 0 && maxY < height && height - maxY < snapThreshold) {
                dy = height - maxY
            } else if (abs(centerYOffset) < snapThreshold) {
                dy = -centerYOffset
            }
            // image.offsetX itself is untouched, so the snap stays visual until restoreSavedOffset
            // commits it.
            savedX += dx
            savedY += dy
            imageMatrix.postTranslate(dx, dy)
            // Mapped again so the guides and magnet checks see the snapped position.
            imageMatrix.mapPoints(transformedPoints, originalPoints)
        }
        if (outlinePath == null || pathDirty) {
            pathDirty = false
            // Built from layoutWidth and layoutHeight, not from the canvas size.
            outlinePath = borderPath(item, linewidth, layoutWidth.toFloat(), layoutHeight.toFloat())
        }
    }

    // API 23-25: draws the image straight onto the canvas and masks it there
    private fun drawLayered(canvas: Canvas) {
        // Rebuilt when needsRedraw is set or another mode was active. A pool probe decides between
        // full and half resolution, and cacheBitmap is cleared so other modes must build their
        // own.
        var drawWidth = canvasWidth
        var drawHeight = canvasHeight
        if (needsRedraw || cacheMode != 2) {
            cacheMode = 2
            var bitmap = BitmapPool.getInstance().obtain(drawWidth, drawHeight, AppConfig.BITMAP_CONFIG)
            if (bitmap != null) {
                halfResolution = false
            } else {
                drawWidth = canvasWidth / 2
                drawHeight = canvasHeight / 2
                halfResolution = true
                bitmap = BitmapPool.getInstance().obtain(drawWidth, drawHeight, AppConfig.BITMAP_CONFIG)
            }
            BitmapUtils.recycleBitmap(bitmap)
            BitmapUtils.recycleBitmap(cacheBitmap)
            cacheBitmap = null
        }
        // Safe to apply per frame because updateImageMatrix reset the matrix before this call.
        if (halfResolution) {
            imageMatrix.postScale(0.5f, 0.5f)
        }
        // A DST_IN xfermode left over from a mask draw would erase the image, so the paint is
        // reset and its flags restored.
        if (imagePaint.xfermode != null) {
            imagePaint.reset()
            imagePaint.isAntiAlias = true
            imagePaint.isFilterBitmap = true
        }
        // The cell polygon is rebuilt every frame, at half size when halfResolution is set.
        val shape: Shape = if (halfResolution) {
            PathShape(path(item, layoutWidth / 2f, layoutHeight / 2f), drawWidth.toFloat(), drawHeight.toFloat())
        } else {
            PathShape(item.path, drawWidth.toFloat(), drawHeight.toFloat())
        }
        shapeDrawable.shape = shape
        contentBitmap?.let {
            canvas.drawBitmap(it, imageMatrix, imagePaint)
        }
        // With a mask, the mask trims what was just drawn on the surface canvas. Without one, the
        // cell polygon is drawn through shapeDrawable at the draw size.
        val currentMask = mask
        if (currentMask != null) {
            imagePaint.xfermode = dstInXfermode
            canvas.drawBitmap(currentMask, maskMatrix, imagePaint)
        } else {
            val paint = borderPaint
            paint.pathEffect = cornerEffect
            paint.xfermode = dstInXfermode
            paint.shader = null
            paint.color = Color.WHITE
            shapeDrawable.setBounds(0, 0, drawWidth, drawHeight)
            shapeDrawable.draw(canvas)
        }
    }

    // renders into an offscreen bitmap, then draws that through the item shape
    private fun drawOffscreen(canvas: Canvas) {
        // Below API 26, an existing mode-3 layer is only cleared. On API 26 and above, a new
        // bitmap is obtained every frame.
        var drawWidth = width
        var drawHeight = height
        if (!needsRedraw && cacheMode == 3 && cacheBitmap != null && !isOreoOrAbove()) {
            cacheCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        } else {
            cacheMode = 3
            needsRedraw = false
            // Full size is the view's width and height; the fallback is half the canvas size.
            var bitmap = BitmapPool.getInstance().obtain(drawWidth, drawHeight, AppConfig.BITMAP_CONFIG)
            if (bitmap != null) {
                halfResolution = false
            } else {
                drawWidth = canvasWidth / 2
                drawHeight = canvasHeight / 2
                halfResolution = true
                bitmap = BitmapPool.getInstance().obtain(drawWidth, drawHeight, AppConfig.BITMAP_CONFIG)
            }
            cacheBitmap = bitmap
            if (bitmap != null) {
                val layerCanvas = Canvas(bitmap)
                layerCanvas.drawFilter = paintFilter
                cacheCanvas = layerCanvas
            }
        }
        if (halfResolution) {
            imageMatrix.postScale(0.5f, 0.5f)
        }
        if (imagePaint.xfermode != null) {
            imagePaint.reset()
            imagePaint.isAntiAlias = true
            imagePaint.isFilterBitmap = true
        }
        // The image is drawn into the layer, then the mask trims the layer's alpha with DST_IN.
        cacheCanvas?.let { layerCanvas ->
            contentBitmap?.let {
                layerCanvas.drawBitmap(it, imageMatrix, imagePaint)
            }
            layerCanvas.save()
        }
        mask?.let {
            imagePaint.xfermode = dstInXfermode
            cacheCanvas?.drawBitmap(it, maskMatrix, imagePaint)
        }
        // The layer becomes a clamped BitmapShader that fills the cell polygon on the surface
        // canvas, so only the shape shows, with corners rounded by cornerEffect.
        cacheBitmap?.let { layer ->
            val shape: Shape = if (halfResolution) {
                PathShape(path(item, layoutWidth / 2f, layoutHeight / 2f), drawWidth.toFloat(), drawHeight.toFloat())
            } else {
                PathShape(item.path, drawWidth.toFloat(), drawHeight.toFloat())
            }
            shapeDrawable.shape = shape
            val paint = shapeDrawable.paint
            paint.pathEffect = cornerEffect
            paint.shader = BitmapShader(layer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shapeDrawable.setBounds(0, 0, canvasWidth, canvasHeight)
            shapeDrawable.draw(canvas)
        }
    }

    /**
     * drawContent sends API 23–25 to drawLayered and every other level to drawOffscreen.
     */
    private fun isOreoOrAbove(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    private fun isMarshmallowToNougat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
    }

    /**
     * Rebuilds the matrix, renders through one of three paths, then strokes the border and, while
     * moving, the guides. Failures go to a handler instead of propagating.
     */
    private fun drawContent(canvas: Canvas) {
        val source = contentBitmap ?: return
        if (!isBitmapfinished || source.isRecycled) return
        System.currentTimeMillis()
        updateImageMatrix(source)
        canvas.drawFilter = paintFilter
        try {
            // Mode 1 builds a bitmap-sized rounded rectangle filled by the shader only once. Each
            // frame then draws it through imageMatrix, so panning and zooming need no rebuild.
            if (cornerBorderMode || (isFit && !item.hasIrRegular)) {
                if (cacheBitmap == null || needsRedraw || cacheMode != 1) {
                    cacheMode = 1
                    needsRedraw = false
                    // The cache takes the bitmap's own size in ARGB_8888, independent of the view
                    // size.
                    val bitmap = BitmapPool.getInstance().obtain(source.width, source.height, Bitmap.Config.ARGB_8888)
                    if (bitmap != null) {
                        cacheCanvas = Canvas(bitmap)
                    }
                    cacheBitmap = bitmap
                    shapeDrawable.shape = compatPathShape
                    val paint = shapeDrawable.paint
                    paint.reset()
                    paint.pathEffect = cornerEffect
                    paint.shader = shader
                    shapeDrawable.setBounds(0, 0, source.width, source.height)
                    cacheCanvas?.let {
                        shapeDrawable.draw(it)
                    }
                }
                cacheBitmap?.let {
                    canvas.drawBitmap(it, imageMatrix, imagePaint)
                }
            } else if (isMarshmallowToNougat()) {
                drawLayered(canvas)
            } else {
                drawOffscreen(canvas)
            }
            // The selected border is drawn every frame. In fit mode with a regular shape it has
            // sharp corners; otherwise it uses cornerEffect.
            if (selectedState) {
                if (isFit) {
                    borderPaint.pathEffect = if (!item.hasIrRegular) null else cornerEffect
                } else {
                    borderPaint.pathEffect = cornerEffect
                }
                outlinePath?.let {
                    canvas.drawPath(it, borderPaint)
                }
            } else if (showDashEffect) {
                showDashEffect = false
                borderPaint.pathEffect = if (isFit) {
                    if (!item.hasIrRegular) dashEffect else combinedEffect
                } else {
                    combinedEffect
                }
                outlinePath?.let {
                    canvas.drawPath(it, borderPaint)
                }
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            val activity = editorActivity
            if (activity != null) {
                activity.handler.sendMessage(activity.handler.obtainMessage(EditorActivity.MSG_DRAW_ERROR, 201, 0, null))
            } else {
                imageEditor?.let { editor ->
                    editor.handler.sendMessage(editor.handler.obtainMessage(UPDATE_PROGRESS, false))
                    editor.handler.sendEmptyMessage(SAVE_FAILED)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val activity = editorActivity
            if (activity != null) {
                activity.handler.sendMessage(activity.handler.obtainMessage(EditorActivity.MSG_DRAW_ERROR, 202, 0, null))
            } else {
                imageEditor?.let { editor ->
                    editor.handler.sendMessage(editor.handler.obtainMessage(UPDATE_PROGRESS, false))
                    editor.handler.sendEmptyMessage(SAVE_FAILED)
                }
            }
        }
        // Runs after the try, so guides appear even when content drawing failed.
        if (isMoving) {
            drawGuides(canvas)
        }
    }

    // center guide lines shown while the image snaps to the middle
    private fun drawGuides(canvas: Canvas) {
        val points = transformedPoints
        if (abs(points[5] - canvasHeight / 2) < snapThreshold) {
            guidePaint.color = resources.getColor(R.color.pg_aqua_300)
            val rect = guideRect
            rect.left = 0f
            val centerY = (canvasHeight / 2).toFloat()
            val lineWidth = resources.getDimension(R.dimen.cloudlib_dp1)
            rect.top = centerY - lineWidth / 2f
            rect.right = canvasWidth.toFloat()
            rect.bottom = canvasHeight / 2 + resources.getDimension(R.dimen.cloudlib_dp1) / 2f
            canvas.drawRect(guideRect, guidePaint)
        }
        if (abs(points[4] - canvasWidth / 2) < snapThreshold) {
            guidePaint.color = resources.getColor(R.color.pg_aqua_300)
            val rect = guideRect
            val centerX = (canvasWidth / 2).toFloat()
            val lineWidth = resources.getDimension(R.dimen.cloudlib_dp1)
            rect.left = centerX - lineWidth / 2f
            rect.top = 0f
            rect.right = canvasWidth / 2 + resources.getDimension(R.dimen.cloudlib_dp1) / 2f
            rect.bottom = canvasHeight.toFloat()
            canvas.drawRect(guideRect, guidePaint)
        }
    }

    /**
     * Convenience overload passing layout mode 2.
     */
    fun updateBaseScaleState(width: Float, height: Float, bitmap: Bitmap?) {
        updateBaseScaleState(width, height, bitmap, 2)
    }

    fun updateBaseScaleState(width: Float, height: Float, bitmap: Bitmap?, layoutMode: Int) {
        // A null or recycled bitmap leaves baseScale unchanged.
        if (bitmap == null || bitmap.isRecycled) return
        // Example: canvas 1000x1000 (ratio 1), bitmap 2000x1000 (ratio 2). Fit takes 1000/2000 =
        // 0.5, showing the whole image. Cover takes 1000/1000 = 1.0, so the image overflows
        // sideways.
        val viewRatio = canvasWidth.toFloat() / canvasHeight
        val bmpRatio = bitmap.width.toFloat() / bitmap.height
        if (this.isAutoOrient) {
            if (bmpRatio <= 1) {
                ImageContainer.getInstance().setBitmapOrientitation(1)
            } else {
                ImageContainer.getInstance().setBitmapOrientitation(2)
            }
        }
        baseScale = if (this.isFit) {
            if (viewRatio > bmpRatio) {
                (canvasHeight * 1.0f) / bitmap.height
            } else {
                (canvasWidth * 1.0f) / bitmap.width
            }
        } else when {
            viewRatio > bmpRatio -> (canvasWidth * 1.0f) / bitmap.width
            else -> (canvasHeight * 1.0f) / bitmap.height
        }
        AppLog.verbose("VideoGrid  gridViewReSize base_scale: " + baseScale)
    }

    /**
     * Must run before drawing. It stores both the canvas and cell sizes and marks the border path
     * for rebuilding at the new layout size.
     */
    fun setItem(shape: GridShape, viewWidth: Int, viewHeight: Int, width: Int, height: Int) {
        this.item = shape
        canvasWidth = viewWidth
        canvasHeight = viewHeight
        layoutWidth = width
        layoutHeight = height
        pathDirty = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Centers the scaled bitmap on the canvas, then adds the user and grid offsets. Example: width
     * 1000, image.scale 1, baseScale 0.8, canvasWidth 800, zero offsets give 0 - 400 + 400 = 0.
     */
    private fun getXTranslate(): Float {
        return image.offsetX - (((contentBitmap?.width ?: 0) * image.scale * baseScale) / 2f) + (canvasWidth / 2f) + gridOffsetX
    }

    private fun getYTranslate(): Float {
        return image.offsetY - (((contentBitmap?.height ?: 0) * image.scale * baseScale) / 2f) + (canvasHeight / 2f) + gridOffsetY
    }

    private fun getScale(): Float {
        return image.scale * baseScale * gridScale
    }

    /**
     * Vertices are percentages of the canvas size; for example, (50, 25) on an 800x600 canvas maps
     * to (400, 150).
     */
    private fun path(item: GridShape, left: Float, top: Float): Path {
        val path = Path()
        val vertices = item.pointList
        path.moveTo(vertices[0].x * canvasWidth / 100f, vertices[0].y * canvasHeight / 100f)
        val count = vertices.size
        for (i in 1 until count) {
            path.lineTo(vertices[i].x * canvasWidth / 100f, vertices[i].y * canvasHeight / 100f)
        }
        path.close()
        return path
    }

    /**
     * Vertices are scaled as percentages of the given width and height. Each vertex after the
     * first moves half a stroke toward item.rectCenter, so the stroke stays inside the cell.
     * Example: stroke 4, cell 400x400, vertex (100,100) with center (50,50) gives (398, 398).
     */
    private fun borderPath(item: GridShape, border: Float, left: Float, top: Float): Path {
        val path = Path()
        val vertices = item.pointList
        val center = item.rectCenter
        val half = border / 2f

        // The first vertex is always shifted by +half on both axes, wherever it lies.
        path.moveTo(vertices[0].x * left / 100f + half, vertices[0].y * top / 100f + half)
        val count = vertices.size
        for (i in 1 until count) {
            val vertex = vertices[i]
            val dx = if (vertex.x > center.x) -half else half
            val dy = if (vertex.y > center.y) -half else half
            path.lineTo(vertex.x * left / 100f + dx, vertex.y * top / 100f + dy)
        }
        path.close()
        return path
    }

    /**
     * Resets every user transform to identity and forces the cache to rebuild, since fit changes
     * the render path.
     */
    fun setFitMode(fit: Boolean) {
        image.scale = 1f
        image.offsetX = 0f
        image.offsetY = 0f
        image.degrees = 0
        image.zoomStatus = 0
        image.mirror = 1
        image.vmirror = 1
        image.isFit = fit
        isFit = fit
        needsRedraw = true
    }

    /**
     * Recycles the previous mask unless it is already recycled. The matrix reset draws the new
     * mask at its natural size until fitMaskToCanvas runs.
     */
    fun setMaskBitmap(bitmap: Bitmap?) {
        mask?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        maskMatrix.reset()
        mask = bitmap
    }

    /**
     * Stretches the mask independently on each axis; for example, a 500x250 mask on a 1000x1000
     * canvas scales by 2 and 4.
     */
    fun fitMaskToCanvas() {
        mask?.let { currentMask ->
            if (!currentMask.isRecycled) {
                maskMatrix.reset()
                maskMatrix.postScale(canvasWidth * 1.0f / currentMask.width, canvasHeight * 1.0f / currentMask.height)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Magnet flags are computed before detach, so the last position's edge state is stored in
        // image.
        calculatePositionToDirty()
        super.onDetachedFromWindow()
    }

    /**
     * Surface callbacks from GLCanvasView are passed on to canvasListener when one is set.
     */
    public override fun onSurfaceReady() {
        canvasListener?.onCanvasReady()
    }

    public override fun onSurfaceSizeChanged(newWidth: Int, newHeight: Int) {
        canvasListener?.onCanvasResized(newWidth, newHeight)
    }

    public override fun onFrameDrawn() {
        canvasListener?.onCanvasDestroyed()
    }

    /**
     * Draws synchronously when the surface is valid. Otherwise it queues a task under the
     * pendingTasks lock that checks validity again when run, and draws nothing if the surface is
     * still invalid.
     */
    fun updateDisplay() {
        val surface = canvasSurface
        if (surface != null && surface.isValid) {
            drawCanvasFrame(surface)
        } else {
            synchronized(pendingTasks) {
                pendingTasks.add {
                    canvasSurface?.takeIf { it.isValid }?.let { s -> drawCanvasFrame(s) }
                }
            }
        }
    }

    private fun drawCanvasFrame(surface: Surface) {
        try {
            val canvas = surface.lockCanvas(null)
            System.currentTimeMillis()
            // The surface is cleared first because the render paths do not cover the whole canvas.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            drawContent(canvas)
            surface.unlockCanvasAndPost(canvas)
        } catch (_: Exception) {
        }
    }

    /**
     * Every invalidate renders a frame immediately through updateDisplay, so editing methods that
     * call it redraw at once.
     */
    override fun invalidate() {
        updateDisplay()
        super.invalidate()
    }

    fun calculatePositionToDirty() {
        val parts = arrayOf<Any?>(image, item, contentBitmap)
        // Clears all six magnet flags, then sets at most one per axis from the matrix of the last
        // frame. Unlike drag snapping, bounds use >= 0 and <= the canvas size on truncated
        // integers; for example, minX 5 at 0 degrees with threshold 20 sets magnetLeft.
        ifAllValid(parts) { args ->
            val img = args[0] as EditImage
            val shape = args[1] as GridShape
            val bmp = args[2] as Bitmap
            img.magnetLeft = false
            img.magnetTop = false
            img.magnetRight = false
            img.magnetBottom = false
            img.magnetCenterY = false
            img.magnetCenterX = false
            if (!shape.hasIrRegular) {
                val inputCoords = floatArrayOf(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat(), (bmp.width / 2f), (bmp.height / 2f))
                val outputCoords = FloatArray(6)
                imageMatrix.mapPoints(outputCoords, inputCoords)
                val minX = min(outputCoords[0], outputCoords[2]).toInt()
                val minY = min(outputCoords[1], outputCoords[3]).toInt()
                val maxX = max(outputCoords[0], outputCoords[2]).toInt()
                val maxY = max(outputCoords[1], outputCoords[3]).toInt()
                // Center offsets come from transformedPoints, the snap-aware positions, rather
                // than from the freshly mapped outputCoords.
                val centerXOffset = transformedPoints[4].toInt() - (canvasWidth / 2)
                val centerYOffset = transformedPoints[5].toInt() - (canvasHeight / 2)
                if (img.degrees % 90 == 0 && minX >= 0 && minX < snapThreshold) {
                    img.magnetLeft = true
                } else if (img.degrees % 90 == 0 && maxX <= canvasWidth && (canvasWidth - maxX) < snapThreshold) {
                    img.magnetRight = true
                } else if (abs(centerXOffset) < snapThreshold) {
                    img.magnetCenterX = true
                }
                if (img.degrees % 90 == 0 && minY >= 0 && minY < snapThreshold) {
                    img.magnetTop = true
                } else if (img.degrees % 90 == 0 && maxY <= canvasHeight && (canvasHeight - maxY) < snapThreshold) {
                    img.magnetBottom = true
                } else if (abs(centerYOffset) < snapThreshold) {
                    img.magnetCenterY = true
                }
            }
        }
    }

    /**
     * With fromGesture, it only reports whether the scale is already at the maximum and changes
     * nothing. Otherwise it steps by 0.1 through BigDecimal rounded to one decimal, so 1.2f
     * becomes exactly 1.3 instead of 1.3000001. A true return means the limit was reached and no
     * redraw happened.
     */
    fun zoomIn(fromGesture: Boolean): Boolean {
        val maxZoom = getZoomInMaxNew()
        var atLimit = false
        if (image.scale >= maxZoom) {
            if (fromGesture) return true
            atLimit = true
        } else {
            if (fromGesture) return false
            image.scale = BigDecimal(image.scale.toString()).add(BigDecimal(0.1f.toString())).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
        }
        if (!atLimit) {
            invalidate()
        }
        return atLimit
    }

    /**
     * Mirrors zoomIn with a fixed lower bound of 0.1 and a step of -0.1.
     */
    fun zoomOut(fromGesture: Boolean): Boolean {
        var atLimit = false
        if (image.scale <= 0.1f) {
            if (fromGesture) return true
            atLimit = true
        } else {
            if (fromGesture) return false
            image.scale = BigDecimal(image.scale.toString()).add(BigDecimal((-0.1f).toString())).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
        }
        if (!atLimit) {
            invalidate()
        }
        return atLimit
    }

    fun setIsImageFitView(fit: Boolean) {
        imageFitView = fit
    }

    fun getZoomOutMin(): Float {
        return if (imageFitView) fitZoomOutMin else defaultZoomOutMin
    }

    /**
     * Deltas are truncated toward zero, so 3.7 becomes 3 and -2.5 becomes -2, and the result is
     * clamped. No redraw is requested here.
     */
    fun dragImage(startX: Float, startY: Float, endX: Float, endY: Float) {
        image.offsetX += (endX - startX).toInt()
        image.offsetY += (endY - startY).toInt()
        clampToBounds()
    }

    /**
     * Steps by the AppConfig constant and redraws at once.
     */
    fun nudgeX(right: Boolean) {
        if (right) {
            image.offsetX = image.offsetX + AppConfig.CONTENT_HORIZONTAL_OFFSET
        } else {
            image.offsetX = image.offsetX - AppConfig.CONTENT_HORIZONTAL_OFFSET
        }
        invalidate()
    }

    fun nudgeY(up: Boolean) {
        if (up) {
            image.offsetY = image.offsetY + AppConfig.CONTENT_VERTICAL_OFFSET
        } else {
            image.offsetY = image.offsetY - AppConfig.CONTENT_VERTICAL_OFFSET
        }
        invalidate()
    }

    fun rotate(degrees: Float) {
        // The sum is truncated to an Int, so fractional degrees are dropped. Rotation and
        // mirroring also set GridSaveInfo.flagSaveD.
        image.degrees = (image.degrees + degrees).toInt()
        invalidate()
        GridSaveInfo.flagSaveD = true
    }

    fun mirrorHorizontal() {
        image.mirror = -(image.mirror)
        invalidate()
        GridSaveInfo.flagSaveD = true
    }

    fun mirrorVertical() {
        image.vmirror = -(image.vmirror)
        invalidate()
        GridSaveInfo.flagSaveD = true
    }

    /**
     * Commits the last snapped position as the image's real offset.
     */
    fun restoreSavedOffset() {
        image.offsetX = savedX
        image.offsetY = savedY
    }

    // keeps the image covering the view when it fills the cell
    fun clampToBounds() {
        // Runs only when contentDegrees is 0. Left is checked before right, so an image narrower
        // than the grid aligns left. Example: left 15 gives dx -15; right 980 with gridWidth 1000
        // gives dx 20.
        if (imageFitView) {
            var dy = 0f
            if (contentDegrees == 0f) {
                val scale = getScale()
                val left = getXTranslate().toInt()
                val leftF = left.toFloat()
                val right = (contentBitmap?.width ?: 0) * scale + leftF
                val top = getYTranslate().toInt()
                val topF = top.toFloat()
                val bottom = (contentBitmap?.height ?: 0) * scale + topF
                val dx = if (left > 0) {
                    -leftF
                } else if (right < image.gridWidth) {
                    image.gridWidth - right
                } else {
                    0f
                }
                if (top > 0) {
                    dy = -topF
                } else if (bottom < image.gridHeight) {
                    dy = image.gridHeight - bottom
                }
                image.offsetX += dx
                image.offsetY += dy
            }
        }
    }

    /**
     * A null bitmap keeps the derived objects from the previous bitmap, and drawContent then skips
     * drawing. The corner radius is read from ImageContainer.
     */
    fun setBitmap(bitmap: Bitmap?) {
        isBitmapfinished = true
        contentBitmap = bitmap
        imagePaint.isAntiAlias = true
        imagePaint.isFilterBitmap = true
        bitmap?.let { bmp ->
            dstInXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            // Sets the bitmap points whose mapped positions drive snapping and guides.
            originalPoints = floatArrayOf(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat(), (bmp.width / 2f), (bmp.height / 2f))
            cornerEffect = CornerPathEffect(ImageContainer.getInstance().getCorner_radious())
            shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            rectPath.reset()
            rectPath.moveTo(0f, 0f)
            rectPath.lineTo(bmp.width.toFloat(), 0f)
            rectPath.lineTo(bmp.width.toFloat(), bmp.height.toFloat())
            rectPath.lineTo(0f, bmp.height.toFloat())
            rectPath.close()
            compatPathShape = PathShape(rectPath, bmp.width.toFloat(), bmp.height.toFloat())
            // Rebuilt because cornerEffect was just replaced.
            combinedEffect = dashEffect?.let { ComposePathEffect(it, cornerEffect) }
            needsRedraw = true
        }
        invalidate()
    }

    /**
     * A null event keeps the current radius but still rebuilds the combined effect and redraws.
     */
    fun onEvent(event: ImageContainer.CornerRadiusEvent?) {
        event?.let {
            cornerEffect = CornerPathEffect(it.cornerRadius)
        }
        combinedEffect = dashEffect?.let { ComposePathEffect(it, cornerEffect) }
        needsRedraw = true
        invalidate()
    }

    override fun getItem(): GridShape = item

    /** Redraws the cell from its image's current state. */
    override fun refresh() {
        // Marks the cache stale first, so the active render path rebuilds its layer.
        needsRedraw = true
        updateDisplay()
    }

    /** The canvas size changed: the frame is drawn again at the new size. */
    override fun resetState() {
        // Unlike refresh, leaves needsRedraw alone, so existing caches are reused.
        updateDisplay()
    }

    /**
     * Marks the cache stale without drawing; the next frame rebuilds it.
     */
    fun requestRedraw() {
        needsRedraw = true
    }

    fun getZoomInMaxNew(): Float {
        return zoomInMax
    }

    /**
     * On release, reports a center-aligned event if the image center ended near the view center.
     */
    fun setMoving(moving: Boolean) {
        this.isMoving = moving
        if (!moving) {
            alignToGrid(GridElementEvent.ElementFunctionType.CENTER_ALIGNED)
        }
    }

    fun getCurrentDegrees(): Int {
        return image.degrees
    }

    fun showDashBorder(show: Boolean) {
        showDashEffect = show
    }

    /**
     * A single event is reported when either axis of the mapped center lies within snapThreshold
     * of the view's midline.
     */
    private fun alignToGrid(type: GridElementEvent.ElementFunctionType) {
        if (abs(transformedPoints[4] - width / 2) < snapThreshold || abs(transformedPoints[5] - height / 2) < snapThreshold) {
            GridElementEvent(this, type.value).report()
        }
    }

    /**
     * Canvas size as set by setItem, not the measured view size.
     */
    val viewWidth: Int
        get() = canvasWidth

    val viewHeight: Int
        get() = canvasHeight

    fun getBitmap(): Bitmap? {
        return contentBitmap
    }

    fun getMaskBitmap(): Bitmap? {
        return mask
    }

    fun isNewCornerBorderMode(): Boolean {
        return cornerBorderMode
    }

    fun setNewCornerBorderMode(enabled: Boolean) {
        cornerBorderMode = enabled
    }

    override fun isSelected(): Boolean {
        return selectedState
    }

    /**
     * Redraws immediately so the solid border appears or disappears.
     */
    override fun setSelected(selected: Boolean) {
        selectedState = selected
        invalidate()
    }

    /**
     * Receives the surface lifecycle callbacks forwarded by onSurfaceReady, onSurfaceSizeChanged
     * and onFrameDrawn.
     */
    interface CanvasListener {
        fun onCanvasReady()
        fun onCanvasResized(width: Int, height: Int)
        fun onCanvasDestroyed()
    }
}
