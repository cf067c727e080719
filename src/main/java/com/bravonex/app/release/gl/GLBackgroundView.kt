/*
 * Renders a picture's background onto the view's canvas surface. The background is built from a
 * main bitmap (a sampled photo, a repeated pattern tile or a solid color fill), an optional
 * blurred image, and an optional frame made of a top piece, a repeated middle piece and a base
 * piece, blended with multiply. Setters store the chosen style and decode bitmaps through
 * BitmapPool. resetState queues a redraw that locks the surface canvas, paints a white tile, then
 * draws either dashed edge lines or renderBackground. renderBackground walks the list of
 * background types and reloads missing bitmaps on the way, and the synchronized methods all share
 * this instance's lock.
 */
package com.bravonex.app.release.gl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.media.ThumbnailUtils
import android.util.AttributeSet
import android.view.Surface

import com.bravonex.app.R
import com.bravonex.app.release.BitmapPool
import com.bravonex.app.release.GridBackgroundView
import com.bravonex.app.release.ImageContainer
import com.bravonex.baselib.common.BgBorder
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.isNull
import com.bravonex.baselib.support.ifAnyInvalid
import com.bravonex.baselib.util.AppLog

import kotlin.math.min

/**
 * Every decoded bitmap lives in a field that may point at an already recycled bitmap, so each
 * drawer checks isRecycled and treats that case like null.
 */
class GLBackgroundView : GLCanvasView, GridBackgroundView {
    /**
     * Frame selector: above 0 draws the frame from the PatternRegistry border at this index, 0
     * uses the default box_* resources without drawing a frame, and -1 makes type 1 drawing reset
     * everything to pattern (1, 0).
     */
    private var shapeIndex = 0
    /**
     * Main background bitmap: a sampled photo, a pattern tile scaled by pattenScale or a
     * canvas-sized color fill, depending on which loader last filled it.
     */
    private var bgBitmap: Bitmap? = null
    /**
     * Owned by this view once handed to setBlurBitmap; drawn only by type 2 and recycled by
     * setBlurBitmap or init.
     */
    private var blurBitmap: Bitmap? = null
    /**
     * The three frame pieces. When the canvas is wider than tall, loadBoxBitmaps rotates them by
     * -90 degrees, so the middle piece repeats along x instead of along y.
     */
    private var boxTopBitmap: Bitmap? = null
    private var boxBaseBitmap: Bitmap? = null
    private var boxMidBitmap: Bitmap? = null
    /**
     * Number of middle pieces placed between top and base along the canvas's long side;
     * loadBoxBitmaps keeps it at 1 or more.
     */
    private var repeatCount = 0
    /**
     * Tile grid for bgBitmap. Each value is the ceiling of canvas size over tile size, so the last
     * column and row cover any remainder.
     */
    private var tileColumns = 0
    private var tileRows = 0
    private var useDarken = false
    /**
     * Pattern row and column, read by decodeBackgroundBitmap only when patternArg is -20.
     */
    private var patternX = 0
    private var patternY = 0
    /**
     * Second argument of decodeBackgroundBitmap: -20 selects a pattern resource, and any other
     * value is drawn as a fill color.
     */
    private var patternArg = 0
    /**
     * When true, renderBackground skips the frame even if shapeIndex is above 0.
     */
    private var isNotShape = false
    var bgPath: String? = null
    private var repeat = false
    /**
     * Types drawn in order by renderBackground; null or empty falls back to backgroundType.
     * setVisible sets it to null, which is why renderBackground puts its own snapshot back
     * afterwards.
     */
    private var backgroundTypes: MutableList<Int>? = null
    /**
     * When true, resetState draws four edge lines instead of calling renderBackground.
     */
    private var noBg = false
    private val referenceWidth = 1280
    /**
     * Ratio of screen width to 1280 density-independent units. For example, 1080 px at density 3
     * gives 1080 / 3840 = 0.28125, the factor applied to pattern tiles.
     */
    private val pattenScale by lazy {
        (getContext().resources.displayMetrics.widthPixels / (referenceWidth * getContext().resources.displayMetrics.density))
    }

    // 保存bg背景图片类型
    private var backgroundType = 1
    /**
     * Previous backgroundType, restored by release.
     */
    private var lastBackgroundType = 1
    private var callback: BackgroundCallback? = null

    /**
     * Passes true, true to the base class and registers the callback before any surface event can
     * arrive.
     */
    constructor(context: Context, width: Int, height: Int, callback: BackgroundCallback?) : super(context, width, height, true, true) {
        setCallback(callback)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setRepeat(repeat: Boolean) {
        this.repeat = repeat
    }

    fun setCallback(callback: BackgroundCallback?) {
        this.callback = callback
    }

    /**
     * Recycles the current blur bitmap before taking ownership of the new one, so callers must not
     * reuse a bitmap once it is replaced here.
     */
    override fun setBlurBitmap(blurBitmap: Bitmap?) {
        this.blurBitmap?.also {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        this.blurBitmap = blurBitmap
    }

    /**
     * With repeat true, loads a tile scaled by pattenScale for tiling; with false, loads one
     * picture sampled and cropped to the canvas size.
     */
    @Synchronized
    override fun applyBackground(bgPath: String, repeat: Boolean) {
        this.bgPath = bgPath
        this.repeat = repeat
        if (repeat) {
            loadBackgroundBitmap(bgPath)
        } else {
            loadSampledBitmap(bgPath)
        }
    }

    /**
     * Reads only the image bounds first, picks an integer sample size, then decodes and
     * center-crops the result to exactly canvasWidth by canvasHeight.
     */
    private fun loadSampledBitmap(path: String) {
        bgBitmap?.also {
            if (!bgBitmap!!.isRecycled) {
                it.recycle()
            }
        }
        val op = BitmapFactory.Options()
        op.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, op)
        // An unreadable file returns here and leaves bgBitmap null or recycled, which the drawers
        // paint as white.
        if (op.outWidth == 0 || op.outHeight == 0) return
        // 采样
        var scale: Int
        // Sample size is the smaller whole-number ratio. A 4000x3000 file on a 1000x1000 canvas
        // gives min(4, 3) = 3. An image smaller than the canvas gives 0, which is raised to 1
        // below.
        scale = if (canvasWidth > 0 && canvasHeight > 0) {
            min(op.outWidth / canvasWidth, op.outHeight / canvasHeight)
        } else {
            1
        }
        if (scale < 1) {
            scale = 1
        }
        op.inSampleSize = scale
        op.inJustDecodeBounds = false

        val b = BitmapFactory.decodeFile(path, op)
        // Scales and center-crops the decoded bitmap to the canvas size, so the type 5 drawer can
        // place it at the origin.
        bgBitmap = ThumbnailUtils.extractThumbnail(b, canvasWidth, canvasHeight)
    }

    /**
     * Decodes the tile at full size, scales it by pattenScale, and counts how many tiles cover the
     * canvas.
     */
    private fun loadBackgroundBitmap(path: String) {
        bgBitmap?.also {
            if (!bgBitmap!!.isRecycled) {
                it.recycle()
            }
        }
        val options = BitmapFactory.Options()
        var bmp = BitmapPool.getInstance().decodeFile(context, path, options, bgBitmap)
        bgBitmap = bmp?.let {
            bmp = try {
                // A NullPointerException from scaling leaves bgBitmap null instead of propagating.
                BitmapPool.getInstance().scaleBitmap(it, pattenScale)
            } catch (e: NullPointerException) {
                e.printStackTrace()
                null
            }
            bmp = bmp?.takeIf { !it.isRecycled }
            bmp?.also {
                // Ceiling division. A 1000 px canvas with 300 px tiles gives 1000 % 300 = 100,
                // which is not 0, so 3 + 1 = 4 columns.
                tileColumns = if (canvasWidth % it.width != 0) canvasWidth / it.width + 1 else canvasWidth / it.width
                tileRows = if (canvasHeight % it.height != 0) canvasHeight / it.height + 1 else canvasHeight / it.height
            }
            bmp
        }
    }

    /**
     * Stores the style so renderBackground and type 1 drawing can reload the same bitmaps later,
     * then loads them at once. driveId becomes patternArg, either a fill color or -20.
     */
    override fun setBackgroundStyle(
            visible: Boolean,
            shapeIndex: Int,
            driveId: Int,
            patternX: Int,
            patternY: Int
    ) {
        this.shapeIndex = shapeIndex
        this.patternX = patternX
        this.patternY = patternY
        patternArg = driveId
        loadBoxBitmaps(visible, shapeIndex, driveId, patternX, patternY)
    }

    override fun setShapeIndex(shapeIndex: Int) {
        this.shapeIndex = shapeIndex
    }

    /**
     * Decodes the three frame pieces and works out repeatCount for the canvas orientation. When
     * visible, it also rebuilds bgBitmap. It re-enters setVisible and may run inside
     * renderBackground; the lock is reentrant.
     */
    @Synchronized
    private fun loadBoxBitmaps(
            visible: Boolean,
            imgPosition: Int,
            typePosition: Int,
            vararg pattern: Int
    ) {
        // Recycles the old frame pieces and clears backgroundTypes. When visible is true it also
        // recycles bgBitmap before createBackgroundBitmap replaces it.
        setVisible(visible)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        // Low-density screens decode pieces at their resource size; other screens decode them to
        // the canvas width.
        if (context.resources.displayMetrics.density < 1) {
            if (imgPosition != 0) {
                val item: BgBorder = PatternRegistry.getBorderByIndex(imgPosition)
                val top = item.topResAlias
                val middle = item.middleResAlias
                val bottom = item.bottomResAlias
                boxTopBitmap = BitmapPool.getInstance().decodeResourceReusing(context, top, options, null)
                boxBaseBitmap = BitmapPool.getInstance().decodeResourceReusing(context, bottom, options, null)
                boxMidBitmap = BitmapPool.getInstance().decodeResourceReusing(context, middle, options, null)
            } else {
                boxTopBitmap = BitmapPool.getInstance().decodeResource(context, R.drawable.box_top_save, options)
                boxBaseBitmap = BitmapPool.getInstance().decodeResource(context, R.drawable.box_base_save, options)
                boxMidBitmap = BitmapPool.getInstance().decodeResource(context, R.drawable.box_mid_save, options)
            }
        } else {
            if (imgPosition != 0) {
                val item: BgBorder = PatternRegistry.getBorderByIndex(imgPosition)
                val top = item.topResAlias
                val middle = item.middleResAlias
                val bottom = item.bottomResAlias
                boxTopBitmap = BitmapPool.getInstance().decodeResourceToWidth(context, top, canvasWidth, null)
                boxBaseBitmap = BitmapPool.getInstance().decodeResourceToWidth(context, bottom, canvasWidth, null)
                boxMidBitmap = BitmapPool.getInstance().decodeResourceToWidth(context, middle, canvasWidth, null)
            } else {
                boxTopBitmap = BitmapPool.getInstance().decodeResourceToWidth(context, R.drawable.box_top_save, canvasWidth, null)
                boxBaseBitmap = BitmapPool.getInstance().decodeResourceToWidth(context, R.drawable.box_base_save, canvasWidth, null)
                boxMidBitmap = BitmapPool.getInstance().decodeResourceToWidth(context, R.drawable.box_mid_save, canvasWidth, null)
            }
        }
        // The run block executes only when ifAnyInvalid returns null. Its lambda throws
        // OutOfMemoryError, which renderBackground catches when drawing triggered this load.
        ifAnyInvalid(arrayOf(boxTopBitmap, boxBaseBitmap, boxMidBitmap)) { throw OutOfMemoryError("bg create decodeBitmap null") } ?: run {
            val boxTop = boxTopBitmap!!
            val boxBase = boxBaseBitmap!!
            val boxMid = boxMidBitmap!!
            // Landscape case. The pieces are vertical strips, so the scale comes from the canvas
            // height over the piece width, and scalewidth is the canvas width in piece pixels.
            if (canvasWidth > canvasHeight) {
                val scale = canvasHeight.toFloat() / boxTop.width
                val scalewidth = Math.rint((canvasWidth / scale).toDouble()).toFloat().toInt()
                // Ceiling of the leftover length over the middle height. For a 1920x1080 canvas
                // with pieces 1080 wide, scale is 1 and scalewidth is 1920. A top and base of 200
                // each and a middle of 100 give 1520 / 100, which rounds up to 16.
                repeatCount = ((scalewidth - boxTop.height - boxBase.height) % boxMid.height).let {
                    if (it != 0) {
                        ((scalewidth - boxTop.height - boxBase.height) / boxMid.height) + 1
                    } else {
                        (scalewidth - boxTop.height - boxBase.height) / boxMid.height
                    }
                }
                // At least one middle piece is always drawn, even when top and base already fill
                // the length.
                repeatCount = (if (repeatCount != 0) repeatCount else 1)
                // Rotating swaps width and height, so renderBackground lays the landscape pieces
                // out along x using widths.
                boxTopBitmap = BitmapPool.getInstance().rotateBitmap(boxTopBitmap, -90)
                boxMidBitmap = BitmapPool.getInstance().rotateBitmap(boxMidBitmap, -90)
                boxBaseBitmap = BitmapPool.getInstance().rotateBitmap(boxBaseBitmap, -90)
            } else {
                val scale = canvasWidth.toFloat() / boxTop.width
                val scalewidth = Math.rint((canvasHeight / scale).toDouble()).toFloat().toInt()
                repeatCount = ((scalewidth - boxTop.height - boxBase.height) % boxMid.height).let {
                    if (it != 0) {
                        ((scalewidth - boxTop.height - boxBase.height) / boxMid.height) + 1
                    } else {
                        (scalewidth - boxTop.height - boxBase.height) / boxMid.height
                    }
                }
                repeatCount = (if (repeatCount != 0) repeatCount else 1)
            }
            // Drawing with visible false (the per-frame reload) keeps the existing bgBitmap.
            if (visible) {
                createBackgroundBitmap(options, imgPosition, typePosition, *pattern)
            }
        }
    }

    /**
     * Rebuilds bgBitmap in a fallback chain: decode once, retry after garbage collection, fall
     * back to pattern (1, 0), then scale by pattenScale and recount the tile grid.
     */
    private fun createBackgroundBitmap(
        options: BitmapFactory.Options,
        shapeIndex: Int,
        driveId: Int,
        vararg pattern: Int
    ) {

        bgBitmap?.also {
            if (!it.isRecycled) {
                it.recycle()
            }
            bgBitmap = null
        }

        bgBitmap =
            decodeBackgroundBitmap(options, driveId, *pattern)

        // A null or recycled result triggers two collection requests and a single retry.
        if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
            System.gc()
            System.gc()
            bgBitmap =
                decodeBackgroundBitmap(options, driveId, *pattern)
        }

        // Last resort is pattern (1, 0). An index the registry can't serve leaves bgBitmap
        // unchanged.
        if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
            try {
                bgBitmap = BitmapPool.getInstance()
                    .decodeResourceReusing(context, PatternRegistry.getPatternItem(1, 0).patternResId, options, bgBitmap)
            } catch (e: ArrayIndexOutOfBoundsException) {
            }
        }

        // A NullPointerException from scaling is rethrown as OutOfMemoryError, the error type the
        // drawing path catches.
        bgBitmap = try {
            BitmapPool.getInstance().scaleBitmap(bgBitmap, pattenScale)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            throw OutOfMemoryError("bg create createBitmap null")
        }

        // Both orientations use the same ceiling division, as in loadBackgroundBitmap.
        bgBitmap?.takeIf { !it.isRecycled }?.also {
            if (canvasWidth > canvasHeight) {
                tileColumns = if (canvasWidth % it.width != 0) canvasWidth / it.width + 1 else canvasWidth / it.width
                tileRows = if (canvasHeight % it.height != 0) canvasHeight / it.height + 1 else canvasHeight / it.height
            } else {
                tileColumns = if (canvasWidth % it.width != 0) canvasWidth / it.width + 1 else canvasWidth / it.width
                tileRows = if (canvasHeight % it.height != 0) canvasHeight / it.height + 1 else canvasHeight / it.height
            }
        }
    }

    /**
     * Returns either a canvas-sized bitmap filled with the given color or a pattern resource
     * bitmap. Null means the pool could not supply a bitmap.
     */
    private fun decodeBackgroundBitmap(
        options: BitmapFactory.Options,
        color: Int,
        vararg pattern: Int
    ): Bitmap? {
        var bmp: Bitmap? = null
        // Any value other than -20 is treated as an ARGB color and fills the whole canvas-sized
        // bitmap.
        if (color != -20) {
            val canvasBmp =
                BitmapPool.getInstance().createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
            canvasBmp?.also {
                val canvas = Canvas(it)
                canvas.drawColor(color)
                canvas.save()
                bmp = it
            }
        } else {
            // Indices outside 2 until backgroundResources.size fall back to pattern (2, 0). The write goes into
            // this call's vararg array.
            if (pattern[0] < 2 || pattern[0] > PatternRegistry.backgroundResources.size - 1) {
                pattern[0] =
                    2
                pattern[1] = 0
            }
            // The pattern row and column come from the first two vararg entries, so callers must
            // pass at least two.
            bmp = BitmapPool.getInstance().decodeResourceReusing(
                context,
                PatternRegistry.getPatternItem(
                    pattern[0],
                    pattern[1]
                ).patternResId, options, null
            )
        }
        return bmp
    }

    /**
     * Deferred through queueEvent. Locks the surface canvas, draws the white tile underneath, then
     * the edge lines or the full background, and posts the frame.
     */
    override fun resetState() {
        queueEvent {
            // A missing or invalid surface makes this redraw a no-op.
            canvasSurface?.takeIf { it.isValid }?.also { surface ->
                try {

                    val canvas = surface.lockCanvas(null)

                    // draw canvas
                    drawTileBackground(canvas)

                    // Four lines trace the canvas edges to mark an empty background.
                    if (noBg) {
                        canvas.drawLine(0f, 0f, canvasWidth.toFloat(), 0f, dashPaint)
                        canvas.drawLine(0f, 0f, 0f, canvasHeight.toFloat(), dashPaint)
                        canvas.drawLine(
                            0f,
                            canvasHeight.toFloat(),
                            canvasWidth.toFloat(),
                            canvasHeight.toFloat(),
                            dashPaint
                        )
                        canvas.drawLine(
                            canvasWidth.toFloat(),
                            0f,
                            canvasWidth.toFloat(),
                            canvasHeight.toFloat(),
                            dashPaint
                        )
                    } else {
                        renderBackground(canvas)
                    }
                    // finish rendering
                    surface.unlockCanvasAndPost(canvas)
                } catch (e: Surface.OutOfResourcesException) { // Out of resources
                    AppLog.debug("Out of resource occurred! unable to update surface")
                }

            }
        }
    }

    /**
     * Stretches the bg_tile_white resource over the whole canvas. It is decoded on each call and
     * recycled right after drawing.
     */
    private fun drawTileBackground(canvas: Canvas) {
        val tiling = BitmapFactory.decodeResource(context.resources, R.drawable.bg_tile_white)
        val rectF = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawBitmap(tiling, null, rectF, null)
        tiling.recycle()
    }


    // 畫鐵絲線
    private val dashPaint by lazy {
        // Stroke width is 2 dp plus half a pixel, for example 6.5 px at density 3. The color set
        // last is the one in effect.
        Paint().also {
            it.color = context.resources.getColor(R.color.sudoku_line)
            it.alpha = 229.5.toInt()
            it.strokeWidth = 2 * context.resources.displayMetrics.density + 0.5f
            it.color = context.resources.getColor(R.color.bg_null)
        }
    }

    /**
     * Shared by all drawers; renderBackground resets it at the start of each frame.
     */
    private val paint = Paint()
    private val darkenMode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
    private val multiplyMode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    /**
     * Turns on anti-aliasing and bitmap filtering for every draw made through the canvas while it
     * is set.
     */
    private val drawFilter = PaintFlagsDrawFilter(
            0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
    )

    /**
     * Draws each background type into an offscreen layer, then the frame pieces on top with
     * multiply. Decoding failures surface as OutOfMemoryError and end the frame early.
     */
    @Synchronized
    fun renderBackground(canvas: Canvas) {
        // Snapshot taken before loadBoxBitmaps can null the field through setVisible; the finally
        // block restores it.
        val types = backgroundTypes
        try {
            paint.reset()
            // 清除alpha通道
            paint.color = Color.TRANSPARENT
            canvas.drawRect(0f, 0f, canvasWidth.toFloat(), canvasHeight.toFloat(), paint)
            // This layer is closed by the restore at the end of the try block.
            canvas.saveLayerAlpha(
                0f,
                0f,
                canvasWidth.toFloat(),
                canvasHeight.toFloat(),
                255,
                Canvas.ALL_SAVE_FLAG
            )
            paint.color = Color.WHITE
            canvas.drawFilter = drawFilter
            // A non-empty list is drawn in order, each type painting over the previous one.
            if (backgroundTypes != null && !backgroundTypes!!.isEmpty()) {
                backgroundTypes?.forEach {
                    drawBackgroundType(it, canvas)
                }
            } else {
                drawBackgroundType(backgroundType, canvas)
            }
            // The frame is drawn only for a real border index and only when isNotShape is off.
            if (!isNotShape && shapeIndex > 0) {
                // Frame pieces are decoded again on every frame. Passing false keeps bgBitmap and
                // skips createBackgroundBitmap.
                loadBoxBitmaps(false, shapeIndex, patternArg, *intArrayOf(patternX, patternY))

                val boxTopBitmap = boxTopBitmap!!
                val boxMidBitmap = boxMidBitmap!!
                val boxBaseBitmap = boxBaseBitmap!!

                // Matching the canvas density makes drawBitmap use pixel sizes, so the layout math
                // below is not rescaled by density.
                boxTopBitmap.density = canvas.density
                boxMidBitmap.density = canvas.density
                boxBaseBitmap.density = canvas.density
                // Multiply darkens the background under the frame pieces instead of covering it.
                paint.setXfermode(multiplyMode)
                canvas.save()
                // Maps the full strip length (top + repeatCount middles + base) onto the canvas
                // with FILL, which stretches x and y independently. For example, 200 + 16 x 100 +
                // 200 = 2000 units on a 1920 px canvas scale x by 0.96.
                if (canvasWidth > canvasHeight) {
                    val scaleMatrix = Matrix()
                    scaleMatrix.setRectToRect(
                        RectF(
                            0f, 0f,
                            boxTopBitmap.width + repeatCount.toFloat() * boxMidBitmap.width + boxBaseBitmap.width,
                            boxTopBitmap.height.toFloat()
                        ),
                        RectF(
                            0f,
                            0f,
                            canvasWidth.toFloat(),
                            canvasHeight.toFloat()
                        ),
                        Matrix.ScaleToFit.FILL
                    )
                    canvas.concat(scaleMatrix)
                    canvas.drawBitmap(boxTopBitmap, 0f, 0f, paint)
                    var i = 0
                    while (i < repeatCount) {
                        canvas.drawBitmap(
                            boxMidBitmap,
                            boxTopBitmap.width + i.toFloat() * boxMidBitmap.width,
                            0f,
                            paint
                        )
                        i++
                    }
                    canvas.drawBitmap(
                        boxBaseBitmap,
                        boxTopBitmap.width + repeatCount * boxMidBitmap.width.toFloat(),
                        0f,
                        paint
                    )
                } else {
                    // Portrait case: the pieces stack along y and the total height is fitted to
                    // the canvas height.
                    val src = RectF(
                        0f,
                        0f,
                        boxTopBitmap.width.toFloat(),
                        boxTopBitmap.height + repeatCount * boxMidBitmap.height.toFloat() + boxBaseBitmap.height
                    )
                    val dst = RectF(
                        0f, 0f,
                        canvasWidth.toFloat(), canvasHeight.toFloat()
                    )
                    val scaleMatrix = Matrix()
                    scaleMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL)
                    canvas.concat(scaleMatrix)
                    canvas.drawBitmap(boxTopBitmap, 0f, 0f, paint)
                    var i = 0
                    while (i < repeatCount) {
                        canvas.drawBitmap(
                            boxMidBitmap,
                            0f,
                            boxTopBitmap.height + i.toFloat() * boxMidBitmap.height,
                            paint
                        )
                        i++
                    }
                    canvas.drawBitmap(
                        boxBaseBitmap,
                        0f,
                        boxTopBitmap.height + repeatCount * boxMidBitmap.height.toFloat(),
                        paint
                    )
                }
                // Drops the stretch matrix so the darken pass covers the canvas in plain pixels.
                canvas.restore()
                if (useDarken) {
                    paint.setXfermode(darkenMode)
                    canvas.drawRect(
                        0f,
                        0f,
                        canvasWidth.toFloat(),
                        canvasHeight.toFloat(),
                        paint
                    )
                }
            }
            canvas.restore()
        } catch (e: OutOfMemoryError) {
            // The error is printed and not rethrown, so a failed frame still reaches
            // unlockCanvasAndPost in resetState.
            e.printStackTrace()
        } finally {
            // Restores the list only if something cleared it during drawing; a list set by
            // setBackgroudTypeList meanwhile is kept.
            if (backgroundTypes == null) {
                backgroundTypes = types
            }
        }
    }

    /**
     * Draws one layer. Any missing or recycled bitmap is painted as solid white, and unknown types
     * draw nothing.
     */
    private fun drawBackgroundType(type: Int, canvas: Canvas) {
        when (type) {
            // pattern tiles, loaded again when missing
            1 -> {
                // shapeIndex -1 resets to pattern (1, 0) with the -20 pattern sentinel and
                // shapeIndex 0, but only the local call uses -20; patternArg keeps its value.
                if (shapeIndex == -1) {
                    patternX = 1
                    patternY = 0
                    shapeIndex = 0
                    loadBoxBitmaps(
                        true,
                        0,
                        -20,
                        *intArrayOf(1, 0)
                    )
                }
                // Rebuilds bgBitmap from the stored style when it was never loaded or was
                // recycled.
                if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
                    loadBoxBitmaps(
                        true,
                        shapeIndex,
                        patternArg,
                        *intArrayOf(patternX, patternY)
                    )
                }
                if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
                    canvas.drawColor(Color.WHITE)
                } else {
                    bgBitmap!!.density = canvas.density
                    // Tiles from the top left corner; the last row and column may extend past the
                    // canvas edge.
                    for (i in 0 until tileRows) {
                        for (j in 0 until tileColumns) {
                            canvas.drawBitmap(
                                bgBitmap!!,
                                j.toFloat() * bgBitmap!!.width,
                                i.toFloat() * bgBitmap!!.height,
                                paint
                            )
                        }
                    }
                }
            }
            // background bitmap, tiled
            4 -> {
                // Expects bgBitmap from the repeat path of applyBackground, with tileRows and
                // tileColumns computed there.
                if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
                    canvas.drawColor(Color.WHITE)
                } else {
                    bgBitmap!!.density = canvas.density
                    for (i in 0 until tileRows) {
                        for (j in 0 until tileColumns) {
                            canvas.drawBitmap(
                                bgBitmap!!,
                                j.toFloat() * bgBitmap!!.width,
                                i.toFloat() * bgBitmap!!.height,
                                paint
                            )
                        }
                    }
                }
            }
            // background bitmap, scaled to cover the canvas
            3 -> {
                if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
                    canvas.drawColor(Color.WHITE)
                } else {
                    // Cover scaling: centre the bitmap, then scale about the canvas centre by the
                    // larger ratio. A 500x1000 bitmap on a 1000x1000 canvas gets scale 2 and ends
                    // up spanning x 0 to 1000 and y -500 to 1500, so it is cropped vertically.
                    val m = Matrix()
                    val bmpWidth = bgBitmap!!.width
                    val bmpHeight = bgBitmap!!.height
                    val scaleWidth = canvasWidth.toFloat() / bmpWidth.toFloat()
                    val scaleHeight = canvasHeight.toFloat() / bmpHeight.toFloat()
                    var scale = scaleHeight
                    if (scaleWidth > scaleHeight) {
                        scale = scaleWidth
                    }
                    m.postTranslate(
                        canvasWidth / 2 - bmpWidth / 2f,
                        canvasHeight / 2 - bmpHeight / 2f
                    )
                    m.postScale(
                        scale,
                        scale,
                        canvasWidth / 2f,
                        canvasHeight / 2f
                    )
                    canvas.drawBitmap(bgBitmap!!, m, Paint())
                }
            }
            // blurred bitmap, scaled to cover the canvas
            2 -> {
                // Same cover scaling as type 3, using the blurred bitmap.
                if (blurBitmap.isNull || blurBitmap!!.isRecycled) {
                    canvas.drawColor(Color.WHITE)
                } else {
                    val srcW = blurBitmap!!.width
                    var srcH = blurBitmap!!.height
                    // Odd heights above 1 are reduced by one, for example 1001 to 1000, before the
                    // scale and the integer centring below are computed.
                    if (srcH > 1 && srcH % 2 == 1) {
                        srcH--
                    }
                    val m = Matrix()
                    var scale = canvasWidth / srcW.toFloat()
                    scale = Math.max(
                        scale.toDouble(),
                        (canvasHeight / srcH.toFloat()).toDouble()
                    ).toFloat()
                    m.postTranslate(
                        (canvasWidth / 2 - srcW / 2).toFloat(),
                        (canvasHeight / 2 - srcH / 2).toFloat()
                    )
                    m.postScale(
                        scale,
                        scale,
                        canvasWidth / 2f,
                        canvasHeight / 2f
                    )
                    canvas.drawBitmap(blurBitmap!!, m, Paint())
                }

            }
            // background bitmap at the origin
            5 -> if (bgBitmap.isNull || bgBitmap?.isRecycled ?: false) {
                canvas.drawColor(Color.WHITE)
            } else {
                // Drawn at the origin without scaling; the sampled path has already cropped it to
                // the canvas size.
                canvas.drawBitmap(bgBitmap!!, 0f, 0f, paint)
            }
        }
    }

    /**
     * Recycles the frame pieces, bgBitmap and blurBitmap before detaching. A later draw will
     * reload them from the stored style.
     */
    override fun onDetachedFromWindow() {
        setVisible(true)
        init()
        super.onDetachedFromWindow()
    }

    /**
     * Signals that the surface exists and resetState can draw.
     */
    override fun onSurfaceReady() {
        callback?.onReady()
    }

    /**
     * Forwards the new surface size; canvasWidth and canvasHeight drive all the layout math here.
     */
    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        callback?.onSized(width, height)
    }

    /**
     * Reports each finished frame to the callback.
     */
    override fun onFrameDrawn() {
        callback?.onChanged()
    }

    /**
     * Recycles the frame pieces without clearing their fields; renderBackground decodes them again
     * before use. It also sets backgroundTypes to null, and with visible true it recycles and
     * drops bgBitmap.
     */
    @Synchronized
    override fun setVisible(visible: Boolean) {
        backgroundTypes = null
        boxTopBitmap?.also {
            it.recycle()
        }
        boxBaseBitmap?.also {
            it.recycle()
        }
        boxMidBitmap?.also {
            it.recycle()
        }
        if (visible) {
            bgBitmap?.also {
                if (!bgBitmap!!.isRecycled) {
                    it.recycle()
                }
                bgBitmap = null
            }
        }
    }

    /**
     * Recycles and drops the blurred bitmap; type 2 then paints white until setBlurBitmap supplies
     * a new one.
     */
    @Synchronized
    fun init() {
        blurBitmap?.also {
            if (!blurBitmap!!.isRecycled) {
                it.recycle()
            }
            blurBitmap = null
        }

    }

    override fun setIsNotShape(notShape: Boolean) {
        isNotShape = notShape
    }

    override fun setNoBg(noBg: Boolean) {
        this.noBg = noBg
    }

    /**
     * lastBackgroundType changes only on a real switch. Going from 1 to 3 sets last to 1, setting
     * 3 again keeps last at 1, and release then returns to 1. The value is mirrored into
     * ImageContainer.
     */
    override fun setBackgroundType(type: Int) {
        if (type != backgroundType) {
            lastBackgroundType = backgroundType
        }
        backgroundType = type

        ImageContainer.getInstance().bgType = type
    }

    /**
     * Copies the list so later changes by the caller don't affect drawing. ImageContainer gets a
     * separate copy of its own.
     */
    override fun setBackgroudTypeList(backgroundTypeList: List<Int>) {
        val typesCopy = ArrayList<Int>()
        backgroundTypeList.forEach {
            typesCopy.add(it)
        }

        ImageContainer.getInstance().bgTypeList = ArrayList(typesCopy)
        backgroundTypes = typesCopy
    }

    /**
     * Returns to the type in effect before the last switch and mirrors it into ImageContainer.
     */
    override fun release() {
        backgroundType = lastBackgroundType

        ImageContainer.getInstance().bgType = backgroundType
    }

    fun getBackgroundType(): Int {
        return backgroundType
    }

    override fun getLastBackgroundType(): Int {
        return lastBackgroundType
    }

    // region callback
    interface BackgroundCallback {
        /**
         * Called from onFrameDrawn after each frame.
         */
        fun onChanged()
        /**
         * Called from onSurfaceReady.
         */
        fun onReady()
        /**
         * Called from onSurfaceSizeChanged with the new surface size.
         */
        fun onSized(width: Int, height: Int)
    }
    // endregion
}
