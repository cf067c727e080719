/*
 * Draws one grid cell's image on a GL surface and keeps an android Matrix that tracks the same
 * transform, so that edge and center snapping, guide lines and magnet flags can be worked out on
 * the CPU side. Move, zoom, flip and rotate calls change the shared EditImage and then call
 * invalidate(), which reruns applyTransform. applyTransform rebuilds the matrix in updateMatrix
 * and passes the resulting degrees, translation, scale and mirror flags to the surface. A bitmap
 * must first be set through setBitmap or updateGridBitmapScaled: with no content snapshot
 * applyTransform does nothing, and the snap points come from the bitmap's size. While
 * setMoving(true) is in effect, snapped offsets collect in savedTranslateX/Y, and releaseSnapshot
 * writes them back into the image.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.GLException
import android.util.AttributeSet
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.infoc.gridplus.GridElementEvent
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.baselib.common.ThumbnailLoader
import com.bravonex.baselib.support.ifAllValid
import com.bravonex.baselib.util.AppLog
import com.bravonex.cloudlib.sns.videolist.widget.GLGridSurfaceView
import de.greenrobot.event.EventBus
import jp.co.cyberagent.android.gpuimage.GlReadback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext

/**
 * OpenGL grid view
 */
class GLGridView : GLGridSurfaceView, GridController, CoroutineScope {

    /**
     * Shape whose path clips this cell; setItemLayout replaces it, and its hasIrRegular flag turns
     * off snapping and magnet detection.
     */
    private lateinit var item: GridShape
    /**
     * Edit state (offset, scale, degrees, mirror factors, fit) that every transform is computed
     * from; the methods here change it in place.
     */
    private lateinit var image: EditImage
    /**
     * Chosen by AppConfig.mode in the constructor; it selects FIT_CENTER or CENTER_CROP and is
     * what initGl returns.
     */
    private var fit = false
    private var surfaceListener: SurfaceListener? = null
    private var itemChanged = false

    /**
     * When true, getZoomOutMin returns 1 and clampTranslation keeps the image covering the grid.
     */
    private var isImageFitView = false
    /**
     * Turns on snapping inside updateMatrix; it is set through setMoving.
     */
    private var moving: Boolean = false

    /**
     * when moving, these values will be updated to image
     */
    private var savedTranslateX: Float = 0f
    /**
     * Rewritten on each updateMatrix call from the image offsets plus any snap delta, and passed
     * to the surface in place of the raw offsets.
     */
    private var savedTranslateY: Float = 0f
    /**
     * The constructor sets this only when fit is on and the shape is regular;
     * setNewCornerBorderMode can also change it.
     */
    private var newCornerBorderMode = false
    private var contentSet: Boolean = false

    private val job = Job()
    /**
     * Main.immediate runs launched work inline when the caller is already on the main thread, and
     * every coroutine started in this scope is a child of job.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    /**
     * Upper bound that zoomIn checks through getZoomInMaxNew.
     */
    private var zoomInMax: Float = 10f

    /**
     * the scale of the grid
     */
    private var gridScale: Float = 1f

    /**
     * The constructor sets this to 2 dp in pixels (for example 6 px at density 3), and it becomes
     * the stroke width.
     */
    var linewidth = 2f
    var contentLayoutIndex: String = ""

    private val strokePaint = Paint()
    private val matrix = Matrix()
    private val rect = RectF()
    private val fillPaint = Paint()
    /**
     * Holds three bitmap-space points: the top-left corner, the bottom-right corner and the
     * center, filled in by setBitmap. dstPoints holds the same points after mapping through
     * matrix, and later readers rely on the last mapping that updateMatrix did.
     */
    private var srcPoints = FloatArray(6)
    private val dstPoints = FloatArray(6)
    /**
     * getZoomOutMin picks zoomOutMinFit in fit view and zoomOutMinDefault otherwise.
     */
    private val zoomOutMinFit = 1f
    private val zoomOutMinDefault = 0.1f
    /**
     * Kept up to date by onSizeChanged; centering, snapping and drawing-cache reads use these
     * fields, not the measured size.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    private var useCustomPath: Boolean = false

    private var layoutWidth: Int = 0
    private var layoutHeight: Int = 0

    /**
     * Pixel distance within which an edge or center snaps; it is 6 dp, for example 18 px at
     * density 3.
     */
    private var snapThreshold: Float = 0f

    /**
     * grid需要平移的x
     */
    private var gridOffsetX: Float = 0f

    /**
     * grid需要平移的y
     */
    private var gridOffsetY: Float = 0f

    /**
     * grid需要旋转的角度
     */
    private var rotationOffset = 0f

    /**
     * Set in modes 10, 5 and 9; it makes updateGridBitmapScaled publish the bitmap orientation to
     * ImageContainer.
     */
    private var isOrientationAdjust: Boolean = false
    private var shadowPaint: Paint? = null
    private var dashEffect: DashPathEffect? = null

    private var editorActivity: EditorActivity? = null

    /**
     * Receives the surface's texture-ready and content-size events, which are forwarded here when
     * a listener is present.
     */
    interface SurfaceListener {

        fun onReady()

        fun onContentSizeChanged(w: Int, h: Int)
    }

    public interface DrawingCacheCallback {
        fun onDrawingCacheLoaded(bm: Bitmap?)
    }

    constructor(
            context: Context,
            maskBitmap: Bitmap?,
            shape: GridShape,
            editImage: EditImage,
            width: Int,
            height: Int,
            useCustomPath: Boolean,
            layoutWidth: Int,
            layoutHeight: Int,
            layoutIndex: String
    ): super(context, width, height)
    {

        if (maskBitmap != null) {
            super.setMaskBitmap(maskBitmap)
        }
        // Installs empty listeners for both change callbacks.
        super.setChangeListeners({ _, _ -> }, { _, _, _, _, _ -> })

        item = shape
        // the layout size fields are not assigned yet at this point
        super.setPath(shape.path ?: GridShape.buildPath(item, 2F, this.layoutWidth.toFloat(), this.layoutHeight.toFloat()))
        image = editImage
        this.viewWidth = width
        this.viewHeight = height
        this.useCustomPath = useCustomPath
        this.layoutWidth = layoutWidth
        this.layoutHeight = layoutHeight
        this.contentLayoutIndex = layoutIndex

        val metrics = context.resources.displayMetrics
        linewidth *= metrics.density
        snapThreshold = 6 * metrics.density

        gridOffsetX = 0f
        gridOffsetY = 0f
        rotationOffset = 0f
        gridScale = 1f

        super.setTransform(0f, 0f, 0f, 1f, 1f)
        this.shadowPaint = null
        // Modes 10, 5 and 9 turn on orientation adjustment and the shadow paint; they differ only
        // in how fit is taken from the image. Mode 5 copies it only when gridMode is 1, leaving
        // fit false otherwise, and mode 9 copies it but forces false when gridMode is 4.
        when (AppConfig.mode) {

            10 -> {
                this.isOrientationAdjust = true
                this.fit = editImage.isFit
                shadowPaint = Paint()
            }

            5 -> {
                this.isOrientationAdjust = true
                if (ImageContainer.getInstance().gridMode == 1)
                {
                    fit = editImage.isFit
                }
                shadowPaint = Paint()
            }
            9 -> {
                this.isOrientationAdjust = true
                this.fit = editImage.isFit
                if (ImageContainer.getInstance().gridMode == 4) {
                    this.fit = false
                }
                shadowPaint = Paint()
            }

            else -> {
                this.fit = editImage.isFit
            }
        }
        if (shadowPaint != null) {
            shadowPaint!!.color = resources.getColor(R.color.red)
            // 0.9 * 255 is 229.5, which truncates to an alpha of 229.
            shadowPaint!!.alpha = (0.9 * 255).toInt()
            shadowPaint!!.strokeWidth = 1f
            shadowPaint!!.setShadowLayer(1.5f, 0.7f, 0.7f, resources.getColor(R.color.sudoku_line_shadow))
        }


        // initGl just returns fit, so this holds only for fit images on shapes without an
        // irregular outline.
        if ( initGl() && !item.hasIrRegular ) {
            newCornerBorderMode = true
        }

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = linewidth
        strokePaint.isAntiAlias = true
        // The literal is a Long in Kotlin because it exceeds Int.MAX_VALUE; toInt keeps the low 32
        // bits as the ARGB color.
        strokePaint.color = 0xff2fbdc7.toInt()
        // The intervals alternate on and off: a zero dash, a zero gap, then a 2 dp dash and a 2 dp
        // gap.
        dashEffect = DashPathEffect(floatArrayOf(0f, 0f, 2 * metrics.density, 2 * metrics.density), 0f)

        val activity = context as? EditorActivity
        if (activity != null) {
            editorActivity = activity
        }

        // onAttachedToWindow registers too, so this check keeps the view from being registered
        // twice; onDetachedFromWindow unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {}

    /**
     * Builds the matrix in drawing order. It mirrors around the bitmap center (mirror and vmirror
     * are ±1) and rotates about that center by image.degrees plus the view's rotation. It then
     * scales by getScale and moves to getX/YTranslate. It also resets savedTranslateX/Y from the
     * image offsets, so a snap delta is never added twice across calls.
     */
    private fun updateMatrix(bm: Bitmap) = with(matrix) {

        reset()
        postScale(image.mirror.toFloat(), image.vmirror.toFloat(), bm.width / 2.0f, bm.height / 2.0f)
        postRotate((image.degrees + rotation).toFloat(), bm.width / 2.0f, bm.height / 2.0f)
        val scale = getScale()
        postScale(scale, scale)
        postTranslate(getXTranslate(), getYTranslate())

        savedTranslateX = image.offsetX.toFloat()
        savedTranslateY = image.offsetY.toFloat()

        // snap to the view edges and center while moving
        if (moving) {
            // Irregular shapes skip snapping, so dstPoints keep their earlier values.
            if(!item.hasIrRegular) {
                mapPoints(dstPoints, srcPoints)

                var deltaX = 0f
                var deltaY = 0f
                // Points 0 and 1 are opposite corners, so their min and max form the bounding box
                // only at right-angle rotations, which is why the edge magnets test degrees % 90.
                val minX = Math.min(dstPoints[0], dstPoints[2])
                val minY = Math.min(dstPoints[1], dstPoints[3])
                val maxX = Math.max(dstPoints[0], dstPoints[2])
                val maxY = Math.max(dstPoints[1], dstPoints[3])
                // viewWidth / 2 is integer division. For example, a width of 1080 with the center
                // mapped to 548 gives a dx of 8, and with a threshold of 18 the center magnet
                // gives a deltaX of -8.
                val dx = dstPoints[4] - viewWidth / 2
                val dy = dstPoints[5] - viewHeight / 2

                // The left edge wins over the right edge, which wins over the center. For example,
                // a threshold of 18 and a minX of 10 give a deltaX of -10, which pulls the left
                // edge onto 0; a minX at or below 0 never snaps left.
                if (image.degrees % 90 == 0 && minX > 0 && minX < snapThreshold) {
                    deltaX = -minX// left magnet
                } else if (image.degrees % 90 == 0 && maxX < viewWidth && viewWidth - maxX < snapThreshold) {
                    deltaX = (viewWidth - maxX).toFloat() // right magnet
                } else if (Math.abs(dx) < snapThreshold) {
                    deltaX = -dx // center x magnet
                }


                // The vertical axis uses the same order: top, then bottom, then center.
                if (image.degrees % 90 == 0 && minY > 0 && minY < snapThreshold) {
                    deltaY = -minY// top  magnet
                } else if (image.degrees % 90 == 0 && maxY < viewHeight && viewHeight - maxY < snapThreshold) {
                    deltaY = (viewHeight - maxY).toFloat() // bottom magnet
                } else if (Math.abs(dy) < snapThreshold) {
                    deltaY = -dy // center y magnet
                }

                // The snap is kept so that releaseSnapshot can make it lasting in the image.
                savedTranslateX += deltaX
                savedTranslateY += deltaY

                postTranslate(deltaX, deltaY)

                // Maps the points again so dstPoints describe the snapped position that setMoving
                // and reportElement read.
                mapPoints(dstPoints, srcPoints)
            }
        }
    }

    /**
     * Queues a render and a read-back of the viewWidth x viewHeight area from 0,0. The callback
     * gets null when the read throws GLException. With a null callback nothing is drawn or read,
     * and only requestRender runs.
     */
    fun loadDrawingCache(callback: DrawingCacheCallback?): Unit {
        // The callback is invoked inside the queued block, so it runs wherever queueEvent runs its
        // events, not on the caller's thread.
        queueEvent {
            var bm: Bitmap? = null
            if (callback != null) {
                try {
                    // Draws a fresh frame first so the read-back sees the current content.
                    glRenderer.onDrawFrame(null)
                    bm = GlReadback.loadGLSurfaceContentToBitmap(0, 0, viewWidth, viewHeight)
                } catch (e: GLException) {
                    bm = null
                    AppLog.debug("failed to retrieve drawing cache!!!")
                }

                callback.onDrawingCacheLoaded(bm)
            }
        }

        requestRender()
    }

    /**
     * Uses scaleType 2, the only value for which resizeSurface gets true.
     */
    open fun updateGridBitmap(w: Float, h: Float, bm: Bitmap?) {

        updateGridBitmapScaled(w, h, bm, 2)
    }

    /**
     * Rebuilds the clip path from the current item and layout size, which is how a shape stored by
     * setItemLayout takes effect.
     */
    open fun updateGridBitmapScaled(w: Float, h: Float, bm: Bitmap?, scaleType: Int): Unit {

        super.setPath(GridShape.buildPath(item, 2F, layoutWidth.toFloat(),layoutHeight.toFloat()))

        // Sizes round up, for example 320.2 becomes 321, so the surface is never smaller than the
        // requested cell.
        super.resizeSurface(Math.ceil(w.toDouble()).toInt(), Math.ceil(h.toDouble()).toInt(), scaleType == 2)

        // A null or recycled bitmap leaves the content, orientation and scale type unchanged; only
        // the path and surface size are updated.
        if (bm != null) {

            // skip recycled bitmaps
            val mbm: Bitmap? = if (bm.isRecycled) null else bm
            if (mbm != null) {

                // only replace the content when the loader prefers the new bitmap
                if (ThumbnailLoader.isBetterQuality(mbm, getContentSnapshot())) {
                    setBitmap(mbm)
                }

                // Orientation and scale type are refreshed from mbm even when isBetterQuality kept
                // the old content.
                val aspect = 1.0f * mbm.width / mbm.height
                if (isOrientationAdjust) {
                    // An aspect of 1 or less, such as 1080x1920 or a square, reports orientation
                    // 1; wider bitmaps report 2.
                    if (aspect <= 1) {
                        ImageContainer.getInstance().setBitmapOrientitation(1)
                    } else {
                        ImageContainer.getInstance().setBitmapOrientitation(2)
                    }
                }

                // The callback applies the transform again once the new scale type is in place.
                super.setScaleTypeWithCallback(if (fit) GLGridSurfaceView.ScaleType.FIT_CENTER else GLGridSurfaceView.ScaleType.CENTER_CROP, true) { applyTransform() }
                AppLog.verbose(
                        "VideoGrid " + " gridViewReSize scaleType: " +
                                if (fit) GLGridSurfaceView.ScaleType.FIT_CENTER else GLGridSurfaceView.ScaleType.CENTER_CROP)
            }
        }
    }

    /**
     * Only stores the shape and layout size; the path is rebuilt from them on the next
     * updateGridBitmapScaled call.
     */
    open fun setItemLayout(shape: GridShape, width: Int, height: Int, layoutWidth: Int, layoutHeight: Int): Unit {

            item = shape
            this.layoutWidth = layoutWidth
            this.layoutHeight = layoutHeight
            itemChanged = true

    }

    override protected fun onMeasure(wms: Int, hms: Int): Unit {
        super.setMeasuredDimension(wms, hms)
    }

    /**
     * Puts the scaled bitmap's center at the view center, then adds the image offset and the grid
     * offset. For example, a snapshot width of 1000, a scale of 1, a baseScale of 0.5 and a view
     * width of 600 give 0 - 250 + 300 = 50 with zero offsets. gridScale is not part of this
     * half-width.
     */
    private fun getXTranslate(): Float {
        val snapshotWidth = this.snapshotWidth
        return image.offsetX - snapshotWidth * image.scale * baseScale / 2.0f + viewWidth / 2.0f + gridOffsetX
    }

    private fun getYTranslate(): Float {
        return image.offsetY - snapshotHeight * image.scale * baseScale / 2.0f + viewHeight / 2.0f + gridOffsetY
    }

    /**
     * Multiplies the user zoom, the surface's base scale and the grid scale; the same value is
     * used for both axes.
     */
    private fun getScale(): Float {
        return image.scale * baseScale * gridScale
    }

    /**
     * Resets every edit on the image (offset, zoom, rotation, mirroring) before switching between
     * FIT_CENTER and CENTER_CROP.
     */
    fun setFitMode(isFit: Boolean) {
        image.scale = 1.0f
        image.offsetX = 0.0f
        image.offsetY = 0.0f
        image.degrees = 0
        image.zoomStatus = 0
        image.mirror = 1
        image.vmirror = 1
        image.isFit = isFit

        setFit(isFit)
        super.setScaleTypeWithCallback(if (isFit) GLGridSurfaceView.ScaleType.FIT_CENTER else GLGridSurfaceView.ScaleType.CENTER_CROP, true) { applyTransform() }

    }

    override protected fun onDetachedFromWindow(): Unit {
        // The magnet flags are computed from the final matrix before the view leaves the window.
        refreshImageBounds()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDetachedFromWindow()
    }

    override protected fun onAttachedToWindow(): Unit {
        super.onAttachedToWindow()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onSurfaceTextureReady(surfaceTexture: SurfaceTexture) {

        if (null != surfaceListener) {
            surfaceListener!!.onReady()
        }

    }

    override fun onContentSizeChanged(w: Int, h: Int) {

        if (null != surfaceListener) {

            surfaceListener!!.onContentSizeChanged(w, h)
        }
    }

    /**
     * Does nothing until a content snapshot exists. updateMatrix must run first because it fills
     * savedTranslateX/Y with the snapped translation passed below; mirror values of -1 become true
     * flip flags.
     */
    fun applyTransform() {
        val snapshot = getContentSnapshot()
        if (snapshot != null) {
            updateMatrix(snapshot)
            applyTransform(image.degrees.toFloat(), savedTranslateX, savedTranslateY, getScale(), getScale(),
                    image.mirror == -1, image.vmirror == -1)
        }
    }

    /**
     * EventBus delivers posted CornerRadiusEvent objects here while the view is registered; a null
     * event only triggers the redraw.
     */
    open fun onEvent(ev: ImageContainer.CornerRadiusEvent?): Unit {

        if (null != ev) {
            updateCornerRadius(ev.cornerRadius)
        }
        invalidate()
    }

    /**
     * Each View invalidation recomputes the GL transform, so the methods here only need to call
     * invalidate after changing the image.
     */
    public override fun invalidate(): Unit {

        applyTransform()

        super.invalidate()
    }

    override protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int): Unit {

        super.onSizeChanged(width, height, oldWidth, oldHeight)
        viewWidth = width
        viewHeight = height
    }

    /**
     * Recomputes the image's six magnet flags from the current matrix. The flags are cleared
     * first, so a shape with an irregular outline ends with all of them false.
     */
    fun refreshImageBounds(): Unit {

        ifAllValid(arrayOf<Any?>(image, item)) { args ->
            val img = args[0] as EditImage
            val itm = args[1] as GridShape
            // reset all magnet flags
            img.magnetLeft = false
            img.magnetTop = false
            img.magnetRight = false
            img.magnetBottom = false
            img.magnetCenterX = false
            img.magnetCenterY = false

            if (!itm.hasIrRegular) {
                val bounds = floatArrayOf(
                        0f, 0f,
                        this@GLGridView.snapshotWidth.toFloat(), this@GLGridView.snapshotHeight.toFloat(),
                        this@GLGridView.snapshotWidth.toFloat() / 2, this@GLGridView.snapshotHeight.toFloat() / 2)

                // Maps a fresh copy of the snapshot's corners and center instead of srcPoints, and
                // truncates the box to whole pixels.
                val mappedPts = FloatArray(6)
                matrix.mapPoints(mappedPts, bounds)


                val left = Math.min(mappedPts[0], mappedPts[2]).toInt()
                val top = Math.min(mappedPts[1], mappedPts[3]).toInt()
                val right = Math.max(mappedPts[0], mappedPts[2]).toInt()
                val bottom = Math.max(mappedPts[1], mappedPts[3]).toInt()

                // The center offsets come from dstPoints, the last mapping made by updateMatrix,
                // not from mappedPts.
                val dx = this@GLGridView.dstPoints[4].toInt() - this@GLGridView.viewWidth / 2
                val dy = this@GLGridView.dstPoints[5].toInt() - this@GLGridView.viewHeight / 2

                // Unlike updateMatrix, an edge exactly at 0 or at the view size counts, because
                // these tests use >= and <=. A horizontal center match sets magnetCenterY and a
                // vertical one sets magnetCenterX.
                if (img.degrees % 90 == 0 && left >= 0 && left < snapThreshold) {
                    img.magnetLeft = true
                } else if (img.degrees % 90 == 0 && right <= viewWidth && viewWidth - right < snapThreshold) {
                    img.magnetRight = true
                } else if (Math.abs(dx) < snapThreshold) {
                    img.magnetCenterY = true
                }

                if (img.degrees % 90 == 0 && top >= 0 && top < snapThreshold) {
                    img.magnetTop = true
                } else if (img.degrees % 90 == 0 && bottom <= viewHeight && viewHeight - bottom < snapThreshold) {
                    img.magnetBottom = true
                } else if (Math.abs(dy) < snapThreshold) {
                    img.magnetCenterX = true
                }


            }
        }
    }

    /**
     * With isvertify true nothing changes, and the result only says whether scale has reached the
     * maximum. Otherwise scale steps up by 0.1 and the view redraws; the result is true only when
     * scale was already at or above the maximum.
     */
    fun zoomIn(isvertify: Boolean): Boolean {
        var returnvalue = false
        if (image.scale >= getZoomInMaxNew()) {
            returnvalue = true
            if (isvertify) return returnvalue  //return is overlimit,if isvertify
        } else {
            if (isvertify) {
                return returnvalue //return is overlimit,if isvertify
            } else {
                // BigDecimal on the decimal strings keeps one decimal place without float drift.
                // For example, 1.2 becomes exactly 1.3, while 9.95 becomes 10.05, which rounds
                // half up to 10.1. So a scale that is not on the 0.1 grid can end up above
                // zoomInMax.
                image.scale = BigDecimal(image.scale.toString()).add(BigDecimal(
                        java.lang.Float.toString(0.1f))).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
            }
        }
        if (!returnvalue) {
            invalidate()
        }

        return returnvalue //return is overlimit,otherwise invalidate()
    }

    /**
     * Works like zoomIn with a fixed floor of 0.1: at or below it, the result is true and nothing
     * changes.
     */
    fun zoomOut(isvertify: Boolean): Boolean {
        var isOverLimit = false
        if (image.scale <= 0.1f) {
            isOverLimit = true
            if (isvertify)
                return isOverLimit
        } else {
            if (isvertify)
                return isOverLimit
            else {
                // Uses the same one-decimal rounding; for example, 0.15 minus 0.1 is 0.05, which
                // rounds half up to 0.1.
                image.scale = BigDecimal(image.scale.toString())
                        .add(BigDecimal(java.lang.Float.toString(-0.1f)))
                        .setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
            }
        }

        if (!isOverLimit)
            invalidate();

        return isOverLimit

    }

    fun setIsImageFitView(b: Boolean) {
        isImageFitView = b
    }

    fun getZoomOutMin(): Float {
        return if (isImageFitView) zoomOutMinFit else zoomOutMinDefault
    }

    /**
     * Truncates the drag delta toward zero to whole pixels (3.7 becomes 3, -2.5 becomes -2) and
     * then clamps; this method requests no redraw.
     */
    open fun moveBy(px: Float, py: Float, tx: Float, ty: Float): Unit {

        image.offsetX += (tx - px).toInt().toFloat()
        image.offsetY += (ty - py).toInt().toFloat()
        clampTranslation()
    }

    /**
     * A true argument adds AppConfig.moveStepX to the offset, and false subtracts it.
     */
    open fun moveHorizontal(b: Boolean): Unit {
        if (b) {
            image.offsetX += AppConfig.moveStepX.toFloat()
        } else {
            image.offsetX -= AppConfig.moveStepX.toFloat()
        }
        invalidate()
    }

    open fun moveVertical(b: Boolean): Unit {
        if (b) {
            image.offsetY += AppConfig.moveStepY.toFloat()
        } else {
            image.offsetY -= AppConfig.moveStepY.toFloat()
        }
        invalidate()
    }

    /**
     * The argument is added to image.degrees as a rotation delta and truncated to Int, for example
     * 90 plus 45.5 gives 135. The surface gets the same delta, and each call marks the grid for
     * saving.
     */
    open override fun setBaseScale(degrees: Float): Unit {

        image.degrees = (image.degrees + degrees).toInt()

        super.setBaseScale(degrees)
        invalidate()
        GridSaveInfo.flagSaveD = true

    }

    /**
     * Negating the ±1 factor flips the image around the bitmap center in updateMatrix.
     */
    open fun flipHorizontal(): Unit {
        image.mirror = -image.mirror
        invalidate()
        GridSaveInfo.flagSaveD = true
    }

    open fun flipVertical(): Unit {
        image.vmirror = -image.vmirror
        invalidate()
        GridSaveInfo.flagSaveD = true
    }

    /**
     * Copies the snapped translation from updateMatrix into the image, so the snap lasts after
     * moving stops.
     */
    open fun releaseSnapshot(): Unit {
        image.offsetX = savedTranslateX
        image.offsetY = savedTranslateY
    }

    /**
     * Acts only in fit view at a rotationDegree of exactly 0. It shifts the image so its left and
     * top edges do not sit inside the grid, and so its right and bottom edges reach
     * image.gridWidth and gridHeight.
     */
    open fun clampTranslation(): Unit {
        if (isImageFitView) {
            val degree = rotationDegree
            if (degree == 0f) {
                val sc = getScale()
                val xTrans = getXTranslate().toInt().toFloat()
                val yTrans = getYTranslate().toInt().toFloat()

                val originWidth = xTrans + snapshotWidth * sc
                val originHeight = yTrans + snapshotHeight * sc

                var dx = 0f
                var dy = 0f
                // The left edge takes priority. For example, an xTrans of 20 gives a dx of -20. An
                // xTrans of -50 with a scaled width of 500 and a gridWidth of 480 ends at 450, so
                // dx is 30.
                if (xTrans > 0) {
                    dx = (-xTrans).toFloat()
                } else if (originWidth < image.gridWidth) {
                    dx = (image.gridWidth - originWidth)
                }
                if (yTrans > 0) {
                    dy = (-yTrans).toFloat()
                } else if (originHeight < image.gridHeight) {
                    dy = (image.gridHeight - originHeight)
                }
                image.offsetX += dx
                image.offsetY += dy
            }
        }

    }

    fun getViewWidth(): Int {
        return viewWidth
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    fun getLayoutWidth(): Int {
        return layoutWidth
    }

    fun getLayoutHeight(): Int {
        return layoutHeight
    }

    /**
     * Marks the content as set, stores the snapshot and applies the container's corner radius
     * again. For a usable bitmap it also resets srcPoints and the content size, then redraws. A
     * null or recycled bitmap keeps the earlier srcPoints.
     */
    open fun setBitmap(mbm: Bitmap?): Unit {

        contentSet = true

        setContentSnapshot(mbm)

        updateCornerRadius(ImageContainer.getInstance().corner_radious)

        mbm?.takeIf { !it.isRecycled }?.let {
            srcPoints = floatArrayOf(
                    0f, 0f,
                    it.width.toFloat(), it.height.toFloat(),
                    it.width.toFloat() / 2, it.height.toFloat() / 2)

            updateContentSize(it.width, it.height)
        }

        invalidate()
    }

    fun getZoomInMaxNew(): Float {
        return zoomInMax
    }

    /**
     * Bit 1 draws a guide when the mapped center is within snapThreshold of half the height, and
     * bit 2 when it is within snapThreshold of half the width; other bits stay as they are. For
     * example, a threshold of 18, a height of 2000 and a center y of 1005 set bit 1. Ending a move
     * clears both bits.
     */
    fun setMoving(m: Boolean) {
        moving = m

        // Reads dstPoints from the last updateMatrix call and uses the View's width and height,
        // not viewWidth/viewHeight.
        var drawLineBit = glRenderer.getGuideFlags()
        if (moving) {
            drawLineBit = if (Math.abs(dstPoints[5] - height / 2) < snapThreshold) drawLineBit or 1 else drawLineBit and 1.inv()
            drawLineBit = if (Math.abs(dstPoints[4] - width / 2) < snapThreshold) drawLineBit or 2 else drawLineBit and 2.inv()
        } else {
            drawLineBit = drawLineBit and 3.inv()
        }
        glRenderer.setGuideFlags(drawLineBit)

        if (!moving) {
            reportElement(GridElementEvent.ElementFunctionType.CENTER_ALIGNED)
        }
    }

    fun getCurrentDegrees(): Int {

        return image.degrees
    }

    fun setDashEffectVisible(visible: Boolean) {
        showDashEffect = visible
    }

    /**
     * 上报自动对齐中心点事件
     */
    private fun reportElement(type: GridElementEvent.ElementFunctionType) {
        // Reports only when at least one axis of the mapped center lies within snapThreshold of
        // the view center.
        if (Math.abs(dstPoints[4] - viewWidth / 2) < snapThreshold || Math.abs(dstPoints[5] - viewHeight / 2) < snapThreshold) {
            GridElementEvent(this, type.value).report()
        }

    }

    fun getGridOffsetX(): Float {
        return gridOffsetX
    }

    fun setGridOffsetX(gridOffsetX: Float) {
        this.gridOffsetX = gridOffsetX
    }

    fun getGridOffsetY(): Float {
        return gridOffsetY
    }

    fun setGridOffsetY(gridOffsetY: Float) {
        this.gridOffsetY = gridOffsetY
    }

    fun getGridRotationDegrees(): Float {
        return rotationDegree
    }

    /**
     * Goes through setBaseScale, so the degrees add onto the image's rotation instead of replacing
     * it.
     */
    fun setGridRotationDegrees(degree: Float) {
        setBaseScale(degree)
    }

    fun getGridScale(): Float {
        return gridScale
    }

    /**
     * Takes effect on the next transform, because getScale multiplies it in; no redraw is
     * requested.
     */
    fun setGridScale(scale: Float) {
        this.gridScale = scale
    }

    fun getLayoutIndex(): String {
        return contentLayoutIndex
    }

    fun setLayoutIndex(index: String) {
        this.contentLayoutIndex = index
    }

    fun getBitmap(): Bitmap? {
        return getContentSnapshot()
    }

    override fun getMaskBitmap(): Bitmap? {
        return super.getMaskBitmap()
    }

    override fun getItem(): GridShape {
        return this@GLGridView.item
    }

    /** Redraws the cell from its image's current offset, scale, rotation and mirror. */
    override fun refresh() {
        applyTransform()
        requestRender()
    }

    fun getImage(): EditImage {
        return image
    }

    fun setImage(image: EditImage): Unit {
        this.image = image
    }

    fun initGl(): Boolean {
        return fit
    }

    fun setFit(fit: Boolean) {
        this.fit = fit
    }

    fun setNewCornerBorderMode(newCornerBorderMode: Boolean) {
        this.newCornerBorderMode = newCornerBorderMode
    }
    override fun isSelected(): Boolean {
        return isViewSelected
    }

    /**
     * Redraws through invalidate, which also recomputes the transform.
     */
    override fun setSelected(selected: Boolean): Unit {
        isViewSelected = selected
        invalidate()
    }

    open fun onActive(): Unit { }

    open fun onInactive(): Unit { }
}
