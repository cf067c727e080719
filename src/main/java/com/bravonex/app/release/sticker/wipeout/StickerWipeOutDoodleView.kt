/*
 * A transparent SurfaceView drawn on top of other views that lets the user paint erase strokes
 * over one target sticker and keeps them as a list that supports undo and redo. Touch events build
 * a WipeOutDoodleItem from the current affinity, sticker size and surface size. On release, the
 * stroke is kept only if one of its points maps inside the sticker bounds, and keeping it drops
 * any redo tail. Each redraw rebuilds an ALPHA_8 mask from the visible strokes, then clears the
 * surface, draws the sticker and composites the mask over it with maskPaint. The mask exists only
 * between surfaceChanged and surfaceDestroyed, setTargetAttribute must run before the first touch,
 * and the stroke state is guarded by synchronized(this).
 */
package com.bravonex.app.release.sticker.wipeout

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Build
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.bravonex.app.common.ViewLayerHelper
import com.bravonex.app.common.util.DeviceUtils
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.Doodle
import com.bravonex.app.release.StickerItem
import com.bravonex.baselib.util.DebugLog

class StickerWipeOutDoodleView(private val activity: Activity, private val callback: Listener) : SurfaceView(activity), SurfaceHolder.Callback {

    interface Listener {
        fun onDoodleEnd()
    }

    /**
     * Set in surfaceChanged; they size the mask bitmap and are passed to every new stroke.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var maskCanvas: Canvas? = null

    /**
     * Same size as the surface; it is recycled and set to null when the surface is destroyed, so
     * readers must handle null.
     */
    var maskBitmap: Bitmap? = null
        private set

    private var currentDoodle: Doodle? = null
    /** to indicate if surface is ready to paint  */
    private var surfaceReady = false

    private var targetItem: StickerItem? = null
    private var targetWidth: Int = 0
    private var targetHeight: Int = 0
    lateinit var targetMaskMatrix: Matrix
    /**
     * Read by ACTION_DOWN and isDoodleOnTarget, so calling either before setTargetAttribute throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var targetAttribute: WipeOutDoodleItem.Affinity

    val targetAffinity: WipeOutDoodleItem.Affinity
        get() = targetAttribute

    // paint doodle
    private val doodlePaint = WipeOutPaintFactory.createDoodlePaint()
    // paint mask bitmap
    private val maskPaint = WipeOutPaintFactory.createMaskPaint()

    /**
     * Committed strokes; entries above index visibleCount are hidden and form the redo tail, and
     * visibleCount -1 means none are shown.
     */
    private val doodles: MutableList<Doodle> = mutableListOf()

    /**visibleCount index for undo/redo*/
    private var visibleCount = -1

    /**
     * Replaced in surfaceCreated by 6dp converted to pixels.
     */
    var currentDoodleWidth: Float = 6.0f

    init {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            ViewLayerHelper.getInstance().applyLayerType(this)
        }
        // With the TRANSPARENT format set below, cleared pixels show the views underneath.
        setZOrderOnTop(true)
        val holder = holder
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    /**
     * A copy of indices 0..visibleCount is returned when visibleOnly is set; with visibleCount -1
     * this is subList(0, 0), which is empty.
     */
    fun getDoodles(visibleOnly: Boolean): List<Doodle> = synchronized(this) {
        when {
            visibleOnly -> doodles.subList(0, visibleCount + 1).toList()
            else        -> doodles.toList()
        }
    }

    /**
     * don't support selection. Only update target pattern
     */
    fun setTargetItem(item: BaseItem?) {
        // Both branches reset visibleCount to -1, which hides existing strokes without removing
        // them; the next committed stroke truncates them all.
        if (item is StickerItem) {
            targetItem = item
            item.bitmap?.let {
                targetWidth = it.width
                targetHeight = it.height
            }
            visibleCount = -1
            targetItem?.isWipeOutTarget = true
            DebugLog.log("set item to $targetItem")
        } else {
            targetItem?.isWipeOutTarget = false
            targetWidth = 0
            targetHeight = 0
            visibleCount = -1
            targetItem = null
        }
    }

    /**
     * The Affinity configures each stroke and, through toMatrix, maps view points into sticker
     * bitmap coordinates in isDoodleOnTarget.
     */
    fun setTargetAttribute(
        pl: Int, pt: Int,
        ml: Float, mt: Float, mf: Boolean, mx: Float, my: Float, ratio: Float
    ) {
        targetAttribute = WipeOutDoodleItem.Affinity(pl, pt, ml, mt, mf, mx, my, ratio)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here means the rest of the gesture is not delivered to this view.
        if (activity.isFinishing) return false
        val x = event.x
        val y = event.y

        synchronized(this) {
            when (event.action) {
                // Starts a new stroke and replaces any unfinished one; the sticker size is 0 when
                // there is no target or bitmap.
                MotionEvent.ACTION_DOWN -> {
                    val item = WipeOutDoodleItem().apply {
                        this.strokeWidth = currentDoodleWidth
                        this.addPoint(PointF(x, y))
                        applyAffinity(targetAttribute)
                        setStickerWidth(targetItem?.bitmap?.width ?: 0)
                        setStickerHeight(targetItem?.bitmap?.height ?: 0)
                        setSurfaceWidth(viewWidth)
                        setSurfaceHeight(viewHeight)
                    }
                    currentDoodle = item
                    redraw()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Does nothing when no stroke is in progress.
                    currentDoodle?.addPoint(PointF(x, y))
                    redraw()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Both UP and CANCEL commit the stroke, and only when a stroke was started.
                    if ((currentDoodle?.pointCount ?: 0) > 0) {
                        currentDoodle?.apply { addPoint(PointF(x, y)) }
                        if (currentDoodle is WipeOutDoodleItem) {
                            currentDoodle?.let { newItem ->
                                // check if doodle is on the target stickerItem
                                if (isDoodleOnTarget(newItem)) {
                                    (newItem as WipeOutDoodleItem).applyAffinity(targetAttribute)
                                    // Drops redo history before appending. For example, with 5
                                    // strokes and visibleCount 2 after two undos, indices 4 and 3
                                    // are removed, the new stroke lands at index 3 and
                                    // visibleCount becomes 3.
                                    while (doodles.isNotEmpty() && doodles.size - 1 > visibleCount) {
                                        doodles.removeAt(doodles.size - 1)
                                    }
                                    doodles.add(newItem)
                                    visibleCount++
                                }
                            }
                            // A stroke that misses the target is discarded here, yet onDoodleEnd
                            // still fires.
                            currentDoodle = null
                            callback.onDoodleEnd()
                        }
                    }
                }

                else -> return false
            }
            // Consuming ACTION_DOWN is what keeps MOVE and UP events arriving.
            return true
        }
    }

    fun redraw() {
        // Without a surface there is nothing to lock, and the mask may be null.
        if (!surfaceReady || activity.isFinishing) return
        val holder = holder
        val canvas = holder.lockCanvas()
        if (canvas != null) {
            drawDoodles(canvas, maskCanvas)
            holder.unlockCanvasAndPost(canvas)
        }
    }

    fun drawDoodles(canvas: Canvas, mCanvas: Canvas?) {
        synchronized(this) {
            if (mCanvas != null) {
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // The mask is rebuilt from scratch each frame; with visibleCount -1 the range
                // 0..-1 is empty, and with 3 strokes and visibleCount 1 indices 0 and 1 are drawn.
                val sz = minOf(doodles.size - 1, visibleCount)
                for (i in 0..sz) {
                    doodles[i].draw(mCanvas, doodlePaint)
                }
                // The in-progress stroke is shown but is not yet part of doodles.
                currentDoodle?.draw(mCanvas, doodlePaint)
            }

            // draw item and then drawOnCanvas wipe out mask on the top
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            targetItem?.draw(canvas)
            // The mask goes after the sticker so that maskPaint acts on the sticker's pixels.
            maskBitmap?.apply { canvas.drawBitmap(this, 0f, 0f, maskPaint) }
        }
    }

    fun clearDoodles() {
        if (activity.isFinishing) return
        synchronized(this) {
            // Drops the whole history, so canUndo and canRedo both return false afterwards.
            doodles.clear()
            visibleCount = -1
            currentDoodle = null
            // request clear doodles
            maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Only the surface is cleared; the sticker reappears on the next redraw.
            val canvas = holder.lockCanvas()
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    /**
     * @return true if a further undo step is possible
     */
    fun undo(): Boolean {
        synchronized(this) {
            if (!doodles.isEmpty()) {
                // Decrements down to -1. From visibleCount 0 it goes to -1 and the method returns
                // false.
                if (visibleCount >= 0) {
                    visibleCount--
                    maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                    redraw()
                }
            }
            return canUndo()
        }
    }

    fun canUndo(): Boolean = visibleCount >= 0

    fun redo(): Boolean {
        synchronized(this) {
            // With 3 strokes and visibleCount 1, this moves to 2 and canRedo then returns false.
            if (visibleCount < doodles.size - 1) {
                visibleCount++
                redraw()
            }
            return canRedo()
        }
    }

    fun canRedo(): Boolean = synchronized(this) { visibleCount < doodles.size - 1 }

    fun hasCurrentDoodle(): Boolean = currentDoodle != null

    /**
     * Runs on every size change and recreates the mask, which discards its pixels; redraw then
     * repaints them from doodles.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceReady = true
        viewWidth = width
        viewHeight = height
        recreateMask()
        redraw()
    }

    /**
     * After this, redraw returns early until the next surfaceChanged.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        releaseMask()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        context?.let {
            currentDoodleWidth = DeviceUtils.dpToPx(it, 6f)
        }
    }

    private fun recreateMask() {
        releaseMask()
        maskCanvas = null
        // Bitmap.createBitmap throws IllegalArgumentException if viewWidth or viewHeight is 0.
        Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ALPHA_8)?.apply {
            maskBitmap = this
            maskCanvas = Canvas(this)
        }
    }

    private fun releaseMask() {
        maskCanvas = null
        maskBitmap?.recycle()
        maskBitmap = null
    }

    /**
     * Maps each point through the affinity matrix into sticker bitmap space and returns true at
     * the first point inside 0..width by 0..height, bounds included. For example, with a 200x100
     * sticker, (150, -3) misses and (150, 10) hits. It is always false when there is no target.
     */
    private fun isDoodleOnTarget(doodle: Doodle): Boolean {
        val doodlePoints: List<PointF> = doodle.points
        for (p in doodlePoints) {
            val values = floatArrayOf(p.x, p.y)
            targetAttribute.toMatrix().mapPoints(values)
            // check if doodle point is on the target
            if (targetItem != null && values[0] >= 0 && values[0] <= this.targetWidth &&
                    values[1] >= 0 && values[1] <= this.targetHeight) {
                return true
            }
        }
        return false
    }
}
