/*
 * Turns a watermark description into a bitmap layer that the user can drag, scale, flip and rotate
 * over a photo, then draws it with an optional outline. The flow is: setInfo, then one of the
 * apply methods, which builds or loads the bitmap, scales it, sizes the item and, if asked, places
 * it from a saved WatermarkAttrib or at a random spot. refreshBitmap stores nine reference points
 * in the source array. mapPoints and redraw push those points through the item matrix, and the
 * drawing and bounds checks read the mapped result. Gestures change the centre or scale ratio and
 * copy the new values into listener, which is then saved. info must be set, and the parent size
 * known, before any apply call.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.ViewAlphaHelper
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.watermark.WatermarkBitmap
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.isNull
import com.bravonex.baselib.runIfFalse
import com.bravonex.baselib.runIfNotNull
import com.bravonex.baselib.runIfNull
import com.bravonex.baselib.watermark.WatermarkConstants
import com.bravonex.baselib.watermark.WatermarkInfo
import java.io.IOException

open class WatermarkItem(context: Context) : BaseItem(context), BaseItem.ItemListener, ReloadListener {
    
    var bitmap: Bitmap? = null
        private set

    var sourceBitmap: Bitmap? = null
        private set

    private var info: WatermarkInfo? = null

    
    protected var bitmapPaint: Paint = Paint()
        private set

    /**
     * Used as the horizontal scale factor when the matrix is built. With -1 the bitmap is
     * mirrored, and the generate*Point overrides swap which corners they report.
     */
    var flipDirection: Int = 1
        private set

    
    /**
     * Kept equal to the border paint's stroke width by createBorderPaint, so the outline's
     * vertical lines can be inset by half of it.
     */
    var strokeWidth: Float = 2f
        private set

    protected var mBorderPaint: Paint
        private set

    
    @set:JvmName("setAlpha2")
    var alpha: Int = 255

    
    private var borderWidth: Float = 0f

    /**
     * Mirror of the item's placement. Every move and scale writes centre and scale here and calls
     * save.
     */
    var listener: WatermarkAttrib? = null

    /**
     * Resolved lazily on the first outline draw and then cached. It chooses between four separate
     * lines and a closed path.
     */
    protected var isLightBorder: Boolean? = null

    /**
     * When true, applyWatermarkFull does not restore or randomise the position on relayout.
     */
    private var positionAdjusted: Boolean = false

    /**
     * Fractions of the parent size used by layoutRandomly as the starting centre.
     */
    private var relativeX = 0.5f
    private var relativeY = 0.3f
    private var hasUnappliedState = false
    private var tempBitmap: Bitmap? = null
    private var textItem: TextItem? = null

    init {
        mBorderPaint = createBorderPaint()
        setEditMode(false)
    }

    protected fun getInfo(): WatermarkInfo? {
        return info
    }

    open fun getTextItem(): TextItem? {
        return textItem
    }

    open val watermarkType: Int
        get() = info?.id ?: 0

    open fun setTextItem(item: TextItem?) {
        this.textItem = item
    }

    private var panelHeight = 0

    /** Keeps the height of the watermark panel shown over the photo view while the item is added. */
    fun setPanelHeight(height: Int) {
        panelHeight = height
    }

    /** Watermarks sit in no grid slot; -1 as for a PicItem outside the grid. */
    var slotIndex: Int = -1

    fun getDebugInfo(): String {
        return "WatermarkItem{type=" + watermarkType + ", size=" + getItemWidth() + "x" + getItemHeight() +
                ", scale=" + getScaleRatio() + "}"
    }

    fun getRelativeX(): Float = relativeX

    fun getRelativeY(): Float = relativeY

    fun setAdjusted(adjusted: Boolean) {
        this.positionAdjusted = adjusted
    }

    /**
     * Computes three sizes from the parent and info.scale and passes them to createWatermark. For
     * example, with a 1080x1920 parent and scale 0.5, the sizes are 1080, 540 and 960.
     */
    private fun buildWatermark(shouldRelayout: Boolean): WatermarkBitmap? {
        recycleBitmap()
        val shortSide = if (getParentWidth() > getParentHeight()) getParentHeight().toFloat() else getParentWidth().toFloat()
        val scaledShort = info!!.scale * shortSide
        val longSide = if (getParentWidth() < getParentHeight()) getParentHeight().toFloat() else getParentWidth().toFloat()
        return createWatermark(shortSide, scaledShort, longSide * info!!.scale, shouldRelayout)
    }

    /**
     * Uses info's id, or 999 without info, which falls to the pool-loading branch, and always
     * relayouts.
     */
    open fun applyDefaultWatermark(): Boolean {
        val id = info?.id ?: 999
        return applyWatermarkFull(true, id, null, null, null)
    }

    open fun applyWatermarkType(shouldRelayout: Boolean): Boolean {
        val id = info?.id ?: 999
        return applyWatermarkFull(shouldRelayout, id, null, null, null)
    }

    open fun applyWatermark(shouldRelayout: Boolean, watermarkType: Int): Boolean {
        return applyWatermarkFull(shouldRelayout, watermarkType, null, null, null)
    }

    /**
     * Produces the display bitmap in three steps: build it, scale it by conversionRatio, then set
     * the border, size and points. Only the 4000–6999 id ranges go through createWatermark. Every
     * other id loads the image resource from BitmapPool. Returns false when no bitmap results.
     */
    open fun applyWatermarkFull(
        shouldRelayout: Boolean, watermarkType: Int,
        savedAttrib: WatermarkAttrib?, targetWidth: Float?, targetHeight: Float?
    ): Boolean {
        recycleBitmap()
        // baseDim is the parent's shorter side. For example, a 1080x1920 parent with info.scale
        // 0.2 gives a scaledDim of 216.
        val baseDim = if (getParentWidth() > getParentHeight()) getParentHeight().toFloat() else getParentWidth().toFloat()
        val scaledDim = info!!.scale * baseDim
        var resultBitmap: Bitmap? = null
        var conversionRatio: Float

        when (watermarkType) {
            in 4000..4999 -> {
                val wb = buildWatermark(shouldRelayout)!!
                resultBitmap = wb.getBitmap()
                // The default scale ratio is replaced only while the ratio still equals exactly
                // 1.0. The ratio divides the bitmap height, so the scaled height becomes
                // scaledDim.
                if (getScaleRatio() == 1.0f) setScaleRatio(0.2f)
                if (resultBitmap == null) return false
                conversionRatio = scaledDim / resultBitmap.height
            }
            in 5000..5999 -> {
                val wb = buildWatermark(shouldRelayout)!!
                resultBitmap = wb.getBitmap()
                if (resultBitmap == null) return false
                // In this range the scale factor comes from the built WatermarkBitmap instead of
                // the parent size.
                conversionRatio = wb.getScale()
            }
            in 6000..6999 -> {
                val wb = buildWatermark(shouldRelayout)!!
                resultBitmap = wb.getBitmap()
                if (resultBitmap == null) return false
                if (getScaleRatio() == 1.0f) setScaleRatio(0.7f)
                // Scales the width to scaledDim. When both targetWidth and targetHeight are given,
                // the width is scaled to targetWidth instead.
                conversionRatio = scaledDim / resultBitmap.width
                if (!isNull(targetWidth) && !isNull(targetHeight)) {
                    conversionRatio = targetWidth!! / resultBitmap.width
                }
            }
            else -> {
                val poolBitmap = BitmapPool.getInstance().loadBitmap(getContext(), info!!.imgId, scaledDim)
                if (poolBitmap == null) return false
                // Fits the longer side to scaledDim. For example, a 400x200 image with a scaledDim
                // of 216 gives a ratio of 0.54, so the result is 216x108.
                val maxDim = if (poolBitmap.width > poolBitmap.height) poolBitmap.width else poolBitmap.height
                resultBitmap = poolBitmap
                conversionRatio = scaledDim / maxDim
            }
        }

        bitmap = BitmapPool.getInstance().scaleBitmap(resultBitmap, conversionRatio, false)
        // Holds the unscaled result. If scaling yields nothing, it is recycled before returning
        // false.
        sourceBitmap = resultBitmap

        if (bitmap == null) {
            recycleSourceBitmap()
            return false
        }

        // Border width comes from one of three cases: 2dp in config mode 15, 8dp for info id 2000,
        // otherwise a constant fraction of the parent's shorter side.
        if (AppConfig.mode == 15) {
            borderWidth = DensityUtils.dpToPx(TheApplication.getAppContext(), 2f).toFloat()
        } else if (info!!.id == 2000) {
            borderWidth = DensityUtils.dpToPx(TheApplication.getAppContext(), 8f).toFloat()
        } else {
            borderWidth = baseDim * WatermarkConstants.BORDER_WIDTH_RATIO
        }

        // The item size follows the scaled bitmap. refreshBitmap then rebuilds the reference
        // points from that size.
        setBitmapSize(bitmap!!.width, bitmap!!.height)
        refreshBitmap()

        if (shouldRelayout && !positionAdjusted) {
            restoreFromRecord(savedAttrib)
        }

        if (shouldRelayout) {
            isMovable()
        }

        return true
    }

    private fun recycleSourceBitmap() {
        val src = sourceBitmap
        if (src != null && !src.isRecycled) {
            src.recycle()
        }
    }

    /**
     * A recorded attrib has its scale, rotation and centre reapplied inside matching begin/end
     * update pairs, and the listener receives the same values plus the flip. The offsets are
     * zeroed first so the saved centre is used as is. An unrecorded attrib leads to
     * layoutRandomly, as does the trailing runIfNull branch.
     */
    private fun restoreFromRecord(savedAttrib: WatermarkAttrib?) {
        if (bitmap == null || bitmap!!.isRecycled) return

        savedAttrib.runIfNotNull {
            if (savedAttrib!!.isRecorded()) {
                savedAttrib.beginUpdate()
                listener?.beginUpdate()
                setScaleRatio(savedAttrib.getScale())
                setOffsetX(0f)
                setOffsetY(0f)
                rotateBy(savedAttrib.getRotation())
                setCenterX(savedAttrib.getCenterX())
                setCenterY(savedAttrib.getCenterY())
                savedAttrib.endUpdate()
                listener?.endUpdate()
                listener?.setCenterX(savedAttrib.getCenterX())
                listener?.setCenterY(savedAttrib.getCenterY())
                listener?.setScale(savedAttrib.getScale())
                listener?.setRotation(savedAttrib.getRotation())
                listener?.setFlip(savedAttrib.getFlip())
            } else {
                layoutRandomly()
            }
        }.runIfNull { layoutRandomly() }
    }

    /**
     * Example: a 1080x1920 parent and a 100px-tall bitmap give a centre of (540, 526). A random
     * offset between 0 and 432 is then added, with its sign picked by a second coin flip, so the x
     * lands between 108 and 972.
     */
    private fun layoutRandomly() {
        val bitmap = bitmap ?: return
        if (bitmap.isRecycled) return
        bitmap.width
        val h = bitmap.height
        setCenterX(relativeX * getParentWidth())
        setCenterY(relativeY * getParentHeight().toFloat() - h / 2f)
        val range = (getParentWidth() * 0.4).toInt()
        // random horizontal offset of up to 40% of the parent width, either side
        val offset = (Math.random() * (if (!(Math.random() > 0.5)) -range else range)).toInt()
        setCenterX(getCenterX() + offset)
        listener?.setCenterX(getCenterX())
        listener?.setCenterY(getCenterY())
        listener?.save()
    }

    /**
     * Puts centreY 10dp above the parent bottom, less the bitmap height, and sets centreX to the
     * parent width minus half the scaled width. For example, a 1080x1920 parent, a 200x100 bitmap,
     * scale 0.5 and 10dp of 30px give (1030, 1790).
     */
    fun layoutBottomRight() {
        val bitmap = bitmap ?: return
        if (bitmap.isRecycled) return

        val w = bitmap.width
        val h = bitmap.height
        val y = getParentHeight().toFloat() - h - dpToPx(10)
        val x = getParentWidth() - w * getScaleRatio() / 2f
        val pivotX = getParentWidth() / 2f
        val pivotY = bitmap.width / 2f
        setOffsetX(0f)
        setOffsetY(0f)
        setCenterX(x)
        setCenterY(y)
        listener?.setCenterX(getCenterX())
        listener?.setCenterY(getCenterY())
        listener?.save()
    }

    /**
     * Watermarks count as the same when both infos exist and share an imgId. Other fields are
     * ignored.
     */
    open fun isSameWatermark(other: WatermarkItem?): Boolean {
        if (other == null) return false
        return info != null && other.info != null && info!!.imgId == other.info!!.imgId
    }

    /**
     * Builds the matrix from scratch so that earlier transforms never accumulate. It has the same
     * steps as mapPoints.
     */
    override fun redraw(forceRedraw: Boolean) {
        val bitmap = bitmap ?: return
        if (bitmap.isRecycled) return

        getMatrix().reset()
        val matrix = getMatrix()
        val s = getScaleRatio()
        matrix.postScale(s, s, bitmap.width / 2f, bitmap.height / 2f)
        matrix.postScale(flipDirection.toFloat(), 1f, bitmap.width / 2f, bitmap.height / 2f)
        matrix.postRotate(getRotation(), bitmap.width / 2f, bitmap.height / 2f)
        val tx = getCenterX() - bitmap.width / 2f
        matrix.postTranslate(tx + getOffsetX(), getCenterY() + getOffsetY())
        matrix.mapPoints(getDstPs(), getSrcPs())
    }

    /** A drag (PhotoView translates the selected item) moves the centre, which places the watermark. */
    override fun translate(dx: Float, dy: Float) = moveBy(dx, dy)

    override fun moveBy(dx: Float, dy: Float) {
        setCenterY(getCenterY() + dy)
        setCenterX(getCenterX() + dx)
        listener?.setCenterX(getCenterX())
        listener?.setCenterY(getCenterY())
        listener?.save()
    }

    /**
     * The scale is tried on a copy of the matrix about the mapped centre (points 16 and 17).
     * Growth is accepted only while the longer mapped side stays within the parent's longer side,
     * and shrinking is always accepted. For example, with a 1920 limit, a 1000px side and factor
     * 2, the result is 2000 > 1920, so the call is rejected. The listener is saved in both cases.
     */
    override fun scaleBy(scaleFactor: Float): Boolean {
        val mtx = Matrix(getMatrix())
        val pivotX = getDstPs()[16]
        val pivotY = getDstPs()[17]
        mtx.postScale(scaleFactor, scaleFactor, pivotX, pivotY)
        val newPts = getSrcPs().clone()
        mtx.mapPoints(newPts, getSrcPs())
        // Point pairs 0 and 6 form the left edge, and pairs 0 and 2 form the top edge, in the
        // layout that refreshBitmap builds.
        val leftEdge = getDistance(newPts[0], newPts[1], newPts[12], newPts[13])
        val topEdge = getDistance(newPts[0], newPts[1], newPts[4], newPts[5])
        val longerEdge = if (leftEdge < topEdge) topEdge else leftEdge
        val maxDim = if (getParentHeight() >= getParentWidth()) getParentHeight().toFloat() else getParentWidth().toFloat()
        if (longerEdge <= maxDim || scaleFactor < 1f) {
            setScaleRatio(getScaleRatio() * scaleFactor)
            setLastScaleRatio(getScaleRatio())
            listener?.setScale(getScaleRatio())
            listener?.save()
            return true
        } else {
            listener?.setScale(getScaleRatio())
            listener?.save()
            return false
        }
    }

    /**
     * Swaps in tempBitmap only when there is unapplied state and tempBitmap is still live, then
     * resizes the item and rebuilds its points.
     */
    override fun onReload() {
        if (!hasUnappliedState || tempBitmap == null || tempBitmap!!.isRecycled) return
        bitmap = tempBitmap
        setBitmapSize(bitmap!!.width, bitmap!!.height)
        refreshBitmap()
    }

    /**
     * The field is nulled only when it is recycled here. A bitmap that is already recycled stays
     * referenced.
     */
    override fun recycleBitmap() {
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
            bitmap = null
        }
    }

    /**
     * Runs the same bounds logic as drawWatermark but draws only the outline, without the bitmap.
     */
    open fun drawWatermarkOutline(canvas: Canvas) {
        val bitmap = bitmap ?: return
        if (bitmap.isRecycled) return
        // Where the outline's host draws no bitmap (the video editor), the points its buttons and export read are mapped here.
        mapPoints(bitmap)

        // outOfBounds is computed before any reset. So when a pending reset runs, the outside flag
        // it clears is set again by the next check in the same call, with the position synced and
        // the tip shown.
        val outOfBounds = isOutOfBounds(getDstPs())
        checkInParent(this, outOfBounds)
        if (outOfBounds) {
            if (isResetPending()) {
                setResetPending(false)
                reset()
                setOutside(false)
                setShowOutsideTip(false)
            }
            // Marking the item outside syncs the last position once, on the transition, not on
            // every frame.
            if (!isOutside()) {
                setOutside(true)
                syncPosition()
                setShowOutsideTip(true)
            }
        } else {
            setShowOutsideTip(false)
            setOutside(false)
        }

        if (isTextMode() && isVisible()) {
            canvas.save()
            canvas.concat(getMatrix())
            if (isLightBorder == null) {
                isLightBorder = ViewAlphaHelper.instance.isLineMode(canvas)
            }
            if (isLightBorder!!) {
                canvas.drawLine(0f, 0f, getItemWidth().toFloat(), 0f, mBorderPaint)
                canvas.drawLine(
                    getItemWidth().toFloat() - strokeWidth / 2f, 0f,
                    getItemWidth().toFloat() - strokeWidth / 2f, getItemHeight().toFloat(), mBorderPaint
                )
                canvas.drawLine(
                    getItemWidth().toFloat(), getItemHeight().toFloat(),
                    0f, getItemHeight().toFloat(), mBorderPaint
                )
                canvas.drawLine(
                    strokeWidth / 2f, getItemHeight().toFloat(),
                    strokeWidth / 2f, 0f, mBorderPaint
                )
            } else {
                val innerPath = Path()
                innerPath.moveTo(0f, 0f)
                innerPath.lineTo(getItemWidth().toFloat(), 0f)
                innerPath.lineTo(getItemWidth().toFloat(), getItemHeight().toFloat())
                innerPath.lineTo(0f, getItemHeight().toFloat())
                innerPath.close()
                canvas.drawPath(innerPath, mBorderPaint)
            }
            canvas.restore()
        }
    }

    /** The matrix that places the bitmap (scale, flip and rotation about its centre, then its place), and the points it maps. */
    private fun mapPoints(bitmap: Bitmap) {
        // Horizontally, the bitmap's centre lands on centreX. Vertically, it is translated by
        // centreY, so the bitmap's centre ends half its height below centreY. For example, a
        // 200x100 bitmap at (540, 526) has its centre at (540, 576).
        getMatrix().reset()
        val matrix = getMatrix()
        val s = getScaleRatio()
        matrix.postScale(s, s, bitmap.width / 2f, bitmap.height / 2f)
        matrix.postScale(flipDirection.toFloat(), 1f, bitmap.width / 2f, bitmap.height / 2f)
        matrix.postRotate(getRotation(), bitmap.width / 2f, bitmap.height / 2f)
        val tx = getCenterX() - bitmap.width / 2f
        matrix.postTranslate(tx + getOffsetX(), getCenterY() + getOffsetY())
        matrix.mapPoints(getDstPs(), getSrcPs())
    }

    open fun drawWatermark(canvas: Canvas) {
        val bitmap = bitmap ?: return
        if (bitmap.isRecycled) return

        mapPoints(bitmap)

        val outOfBounds = isOutOfBounds(getDstPs())
        checkInParent(this, outOfBounds)
        if (outOfBounds) {
            if (isResetPending()) {
                setResetPending(false)
                reset()
                setOutside(false)
                setShowOutsideTip(false)
            }
            if (!isOutside()) {
                setOutside(true)
                syncPosition()
                setShowOutsideTip(true)
            }
        } else {
            setShowOutsideTip(false)
            setOutside(false)
        }

        // alpha is applied before each draw, so changes take effect on the next frame without any
        // other call.
        bitmapPaint.setAlpha(alpha)
        bitmapPaint.isAntiAlias = true

        canvas.drawBitmap(bitmap, getMatrix(), bitmapPaint)

        if (isTextMode() && isVisible()) {
            canvas.save()
            canvas.concat(getMatrix())
            if (isLightBorder == null) {
                isLightBorder = ViewAlphaHelper.instance.isLineMode(canvas)
            }
            if (isLightBorder!!) {
                // The vertical lines are inset by half the stroke so they sit inside the item. The
                // horizontal lines are drawn on the edges.
                canvas.drawLine(0f, 0f, getItemWidth().toFloat(), 0f, mBorderPaint)
                canvas.drawLine(
                    getItemWidth().toFloat() - strokeWidth / 2f, 0f,
                    getItemWidth().toFloat() - strokeWidth / 2f, getItemHeight().toFloat(), mBorderPaint
                )
                canvas.drawLine(
                    getItemWidth().toFloat(), getItemHeight().toFloat(),
                    0f, getItemHeight().toFloat(), mBorderPaint
                )
                canvas.drawLine(
                    strokeWidth / 2f, getItemHeight().toFloat(),
                    strokeWidth / 2f, 0f, mBorderPaint
                )
            } else {
                val innerPath = Path()
                innerPath.moveTo(0f, 0f)
                innerPath.lineTo(getItemWidth().toFloat(), 0f)
                innerPath.lineTo(getItemWidth().toFloat(), getItemHeight().toFloat())
                innerPath.lineTo(0f, getItemHeight().toFloat())
                innerPath.close()
                canvas.drawPath(innerPath, mBorderPaint)
            }
            canvas.restore()
        }
    }

    /**
     * Copies the bitmap into a fresh ARGB_8888 pool bitmap and recycles the old one, so any
     * reference still held to the old bitmap becomes unusable. If the pool returns null, the old
     * bitmap is kept. The points are still rebuilt from whichever bitmap remains.
     */
    protected fun refreshBitmap() {
        val src = bitmap
        if (src != null && !src.isRecycled) {
            val w = src.width
            val h = src.height

            val newBmp = BitmapPool.getInstance().createBitmap(w, h, Bitmap.Config.ARGB_8888)
            if (newBmp == null) return

            val outCanvas = Canvas(newBmp)
            outCanvas.setDrawFilter(PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            val pt = Paint()
            pt.isAntiAlias = true
            pt.color = Color.TRANSPARENT
            outCanvas.drawBitmap(src, 0f, 0f, null)
            src.recycle()
            bitmap = newBmp
        }

        val newBmp = bitmap ?: return
        val w = newBmp.width
        val h = newBmp.height

        // corners, edge midpoints and center of the bitmap
        val pts = floatArrayOf(
            0f, 0f,
            w.toFloat() / 2f, 0f,
            w.toFloat(), 0f,
            w.toFloat(), h.toFloat() / 2f,
            w.toFloat(), h.toFloat(),
            w.toFloat() / 2f, h.toFloat(),
            0f, h.toFloat(),
            0f, h.toFloat() / 2f,
            w.toFloat() / 2f, h.toFloat() / 2f
        )

        setSrcPs(pts)
        // The mapped points start as a copy of the source points and are only transformed when
        // mapPoints or redraw runs.
        setDstPs(getSrcPs().clone())
    }

    private fun setBitmapSize(w: Int, h: Int) {
        setItemWidth(w)
        setItemHeight(h)
    }

    override fun draw(canvas: Canvas) {
        drawWatermark(canvas)
    }

    open fun syncPosition() {
        setLastX(getCenterX().toInt())
        setLastY(getCenterY().toInt())
    }

    override fun reset() {
        setOutside(false)
        setShowOutsideTip(false)
        resetPosition()
    }

    /**
     * Returns null in this class. The 4000–6999 branches of applyWatermarkFull reach it through
     * buildWatermark, so those ids need a subclass that returns a bitmap.
     */
    open fun createWatermark(widthScale: Float, heightScale: Float, maxDim: Float, needSquare: Boolean): WatermarkBitmap? {
        return null
    }

    open fun setInfo(info: WatermarkInfo) {
        this.info = info
    }

    open fun getInfoValue(): WatermarkInfo? {
        return info
    }

    /**
     * When flipped, the mapped top-right point (pair 2) stands in for the top-left.
     */
    override fun generateLeftTopPoint(bitmapWidth: Int, bitmapHeight: Int): FloatArray {
        return if (flipDirection == -1) {
            generateTouchPoint(getDstPs()[4], getDstPs()[5], bitmapWidth, bitmapHeight)
        } else {
            super.generateLeftTopPoint(bitmapWidth, bitmapHeight)
        }
    }

    /**
     * When flipped, the mapped top-left point (pair 0) stands in for the top-right.
     */
    override fun generateRightTopPoint(bitmapWidth: Int, bitmapHeight: Int): FloatArray {
        return if (flipDirection == -1) {
            generateTouchPoint(getDstPs()[0], getDstPs()[1], bitmapWidth, bitmapHeight)
        } else {
            super.generateRightTopPoint(bitmapWidth, bitmapHeight)
        }
    }

    /**
     * When flipped, the mapped bottom-left point (pair 6) stands in for the bottom-right.
     */
    override fun generateRightBottomPoint(bitmapWidth: Int, bitmapHeight: Int): FloatArray {
        return if (flipDirection == -1) {
            generateTouchPoint(getDstPs()[12], getDstPs()[13], bitmapWidth, bitmapHeight)
        } else {
            super.generateRightBottomPoint(bitmapWidth, bitmapHeight)
        }
    }

    /**
     * The item is in bounds if its mapped centre lies strictly inside the parent. Otherwise the
     * eight outer points are shrunk toward the centre by 0.3, or by 0.3 times a ratio above 1,
     * capped at 0.7. If any shrunk point lies inside the parent, the item is still in bounds. For
     * example, a ratio of 2 gives 0.6, and a ratio of 3 gives the 0.7 cap.
     */
    open fun isOutOfBounds(points: FloatArray): Boolean {
        if (points[16] > 0f && points[16] < getParentWidth() && points[17] > 0f && points[17] < getParentHeight()) {
            return false
        }
        var scaleR = if (getScaleRatio() > 1f) getScaleRatio() * 0.3f else 0.3f
        if (scaleR > 0.7f) scaleR = 0.7f

        val tmpPts = FloatArray(18)
        getTempMatrix().reset()
        val tmpMtx = getTempMatrix()
        tmpMtx.postScale(scaleR, scaleR, points[16], points[17])
        getTempMatrix().mapPoints(tmpPts, points)

        val w = getParentWidth()
        val h = getParentHeight()
        if (tmpPts[0] > 0f && tmpPts[0] < w && tmpPts[1] > 0f && tmpPts[1] < h) return false
        if (tmpPts[2] > 0f && tmpPts[2] < w && tmpPts[3] > 0f && tmpPts[3] < h) return false
        if (tmpPts[4] > 0f && tmpPts[4] < w && tmpPts[5] > 0f && tmpPts[5] < h) return false
        if (tmpPts[6] > 0f && tmpPts[6] < w && tmpPts[7] > 0f && tmpPts[7] < h) return false
        if (tmpPts[8] > 0f && tmpPts[8] < w && tmpPts[9] > 0f && tmpPts[9] < h) return false
        if (tmpPts[10] > 0f && tmpPts[10] < w && tmpPts[11] > 0f && tmpPts[11] < h) return false
        if (tmpPts[12] > 0f && tmpPts[12] < w && tmpPts[13] > 0f && tmpPts[13] < h) return false
        if (tmpPts[14] > 0f && tmpPts[14] < w && tmpPts[15] > 0f && tmpPts[15] < h) return false
        return true
    }

    /**
     * The text item is flipped before this item, so both share the same flip state.
     */
    override fun setFlipped(flipped: Boolean) {
        textItem?.setFlipped(flipped)
        super.setFlipped(flipped)
    }

    /**
     * When a text item is attached, its mode decides whether the outline is drawn.
     */
    override fun isTextMode(): Boolean {
        return if (textItem != null) {
            textItem!!.isTextMode()
        } else {
            super.isTextMode()
        }
    }

    override fun setScale(scale: Float) {
        super.setScale(scale)
        listener?.setRotation(super.getRotation())
        listener?.save()
    }

    override fun copy(context: Context): WatermarkItem {
        return copyItem(context)
    }

    open fun isVisible(): Boolean {
        return true
    }

    open fun copyItem(context: Context): WatermarkItem {
        val item = WatermarkItem(context)
        copyTo(context, item)
        return item
    }

    private fun copyBitmaps(context: Context, dest: WatermarkItem) {
        val bmp = bitmap
        if (bmp != null && !bmp.isRecycled) {
            dest.bitmap = BitmapPool.getInstance().createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            Canvas(dest.bitmap!!).drawBitmap(bmp, 0f, 0f, null)
        }

        val src = sourceBitmap
        if (src != null && !src.isRecycled) {
            dest.sourceBitmap = BitmapPool.getInstance().createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            Canvas(dest.sourceBitmap!!).drawBitmap(src, 0f, 0f, null)
        }
    }

    /**
     * Copies geometry, paints and point arrays. It passes the same TextItem reference and
     * deep-copies the listener through a Gson round trip, so later edits to dest's attrib do not
     * reach this item's attrib. copyBitmaps runs last and draws pixel copies into new pool
     * bitmaps.
     */
    protected fun copyTo(context: Context, dest: WatermarkItem) {
        dest.setMatrix(Matrix(getMatrix()))
        val matrix = getMatrix()
        if (matrix != null) dest.setMatrix(Matrix(matrix))
        dest.flipDirection = flipDirection
        dest.setItemType(getItemType())
        dest.setCenterX(getCenterX())
        dest.setCenterY(getCenterY())
        dest.setScale(getRotation())
        dest.setOutside(getOutside())
        dest.setResetPending(getResetPending())
        dest.setScaleRatio(getScaleRatio())
        dest.setCurrentCenter(getCurrentCenter())
        dest.setItemWidth(getItemWidth())
        dest.setItemHeight(getItemHeight())
        dest.setParentWidth(getParentWidth())
        dest.setParentHeight(getParentHeight())
        dest.strokeWidth = strokeWidth
        dest.setLastScaleRatio(getLastScaleRatio())
        dest.setDstPs(getDstPs().clone())
        dest.setSrcPs(getSrcPs().clone())
        dest.borderWidth = borderWidth
        dest.bitmapPaint = Paint(bitmapPaint)
        dest.mBorderPaint = Paint(mBorderPaint)
        if (info != null) {
            dest.info = copyParcelable<WatermarkInfo>(info!!)
        }
        dest.setTextItem(getTextItem())
        dest.alpha = alpha
        val l = listener
        dest.listener = if (l != null) {
            // deep copy through a JSON round trip
            val gson = Gson()
            val result: WatermarkAttrib = gson.fromJson(gson.toJson(l), WatermarkAttrib::class.java)
            result
        } else null
        dest.isLightBorder = isLightBorder
        copyBitmaps(context, dest)
    }

    private fun isMovable(): Boolean {
        return true
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun isEditable(): Boolean {
        return false
    }

    override fun isLocked(): Boolean {
        return false
    }

    /**
     * Writes nothing for this class. draftFromJson returns this item unchanged unless
     * fromDraftJson is overridden.
     */
    @Throws(IOException::class)
    override fun toDraftJson(out: JsonWriter) {}

    override fun draftFromJson(jsonObject: JsonObject): Any? {
        return fromDraftJson(jsonObject)
    }

    open fun fromDraftJson(obj: JsonObject): WatermarkItem {
        return this
    }

    open fun getStrokeValue(): Float {
        return strokeWidth
    }

    /**
     * Called from init, so the outline paint and strokeWidth both take their value from
     * getStrokeValue when the item is created.
     */
    fun createBorderPaint(): Paint {
        val mStrokeWidth = getStrokeValue()
        strokeWidth = mStrokeWidth
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = mStrokeWidth
        paint.isAntiAlias = true
        paint.color = -12819243
        return paint
    }
}
