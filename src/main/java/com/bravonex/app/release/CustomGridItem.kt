/*
 * Draws one photo cell of a grid collage. A shape bitmap from sourceSvg masks the cell, an
 * optional blurred bitmap fills behind it, and the user's photo can be panned, pinched and turned
 * inside it. setBitmaps stores the bitmaps and computes the content rectangle and outline points.
 * layoutBitmap then fits the photo to cover the shape once and places the cell from layoutInfo,
 * and drawItem composes up to five canvas layers through the item matrix on each draw.
 * onTouchEvent changes only the photo's own offset, scale and turn, while the inherited offset,
 * scale and degree move the whole cell. setEdited(true) snapshots the photo state for
 * restoreSnapshot, and toDraftJson and parseDraftJson carry both kinds of state through a draft.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Xfermode
import android.graphics.drawable.NinePatchDrawable
import android.util.DisplayMetrics
import android.view.MotionEvent
import androidx.core.view.MotionEventCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.common.MultiTouchTracker
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.utils.svg.BitmapLoader
import com.bravonex.baselib.util.AppLog
import java.io.IOException
import kotlin.math.floor
import kotlin.math.max

/**
 * srcPs, dstPs, the item matrix and the offset, scale and degree accessors used throughout are
 * inherited from BaseItem and are not declared in this class.
 */
class CustomGridItem(context: Context) : BaseItem(context) {
    /**
     * Set at the end of layoutBitmap, after which every later call returns at once. Nothing in
     * this class clears it, so the first cover fit and layoutInfo placement stay in force.
     */
    private var layoutApplied: Boolean = false
    private var initialScale: Float = 0f
    private var extraOffsetX: Int = 0
    /**
     * Written to the draft and to getDebugInfo; this class does not otherwise draw with it.
     */
    private var maskIndex: Int = 0
    /**
     * Blurred background drawn behind the photo inside the cell shape; while it is null, drawItem
     * leaves that layer empty.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Cover-fit scale and centring offsets for maskBitmap, computed once in layoutBitmap in
     * shape-bitmap pixels.
     */
    private var blurBitmapScale: Float = 1.0f
    private var blurOffsetX: Float = 0.0f
    private var blurOffsetY: Float = 0.0f
    /**
     * Shared by every draw for the grey fill, the dimming colour and the frame, so its colour and
     * style are set again before each use.
     */
    private val maskPaint: Paint = Paint()
    /**
     * Shared paint for bitmaps drawn with transfer modes; each layer resets the xfermode it sets
     * so the next bitmap draws normally.
     */
    private val clipPaint: Paint = Paint()
    /**
     * View coordinates where the current one-finger drag started.
     */
    private var downX: Float = 0.0f
    private var downY: Float = 0.0f
    /**
     * Latest one-finger position; drawItem treats moveX - downX as the live drag while moving is
     * true.
     */
    private var moveX: Float = 0.0f
    private var moveY: Float = 0.0f
    /**
     * True only between a single-pointer MOVE and the next UP or CANCEL; a two-pointer MOVE clears
     * it so a pinch does not also drag.
     */
    private var moving: Boolean = false
    /**
     * Top-left corner of the scaled photo in shape-bitmap pixels; negative when the photo
     * overhangs the shape on the left or top.
     */
    private var picOffsetX: Float = 0.0f
    private var picOffsetY: Float = 0.0f
    /**
     * Photo centre in shape-bitmap pixels. When no drag is running, drawItem rebuilds the photo
     * rectangle around it, so a pinch grows or shrinks the photo about its centre.
     */
    private var centerX: Float = 0.0f
    private var centerY: Float = 0.0f
    /**
     * When true, the next two-pointer MOVE only records a baseline distance and angle. Pointer
     * down and up events set it again, so a new gesture starts without a jump.
     */
    private var touchReset: Boolean = false
    /**
     * Holds the finger distance from the last two-pointer MOVE; the ratio of the new distance to
     * it multiplies bitmapScale.
     */
    private var pinchLastScale: Float = 0.0f
    private val strokeMultiplier: Int = 2
    /**
     * Both hold angles from MultiTouchTracker.getRotation; their difference turns the photo.
     */
    private var currentSpan: Float = 0.0f
    private var lastSpan: Float = 0.0f
    /**
     * The photo's own turn inside the cell, applied about the scaled photo's centre in drawItem
     * and changed only by two-finger rotation.
     */
    private var bitmapOffsetDegree: Float = 0.0f
    /**
     * Snapshot of the photo's touch state, taken in init and by setEdited(true), filled by
     * parseDraftJson and put back by restoreSnapshot.
     */
    private var bitmapScaleSaved: Float = 0.0f
    private var downXSaved: Float = 0.0f
    private var downYSaved: Float = 0.0f
    private var moveXSaved: Float = 0.0f
    private var moveYSaved: Float = 0.0f
    private var movingSaved: Boolean = false
    private var picOffsetXSaved: Float = 0.0f
    private var picOffsetYSaved: Float = 0.0f
    private var centerXSaved: Float = 0.0f
    private var centerYSaved: Float = 0.0f
    /**
     * Edit mode for the photo: drawItem then shows a grey cell, the whole photo unclipped with its
     * overhang dimmed, and a frame with corner handles.
     */
    private var edited: Boolean = false
    /**
     * The user's photo that is drawn, scaled by bitmapScale.
     */
    private var bitmap: Bitmap? = null
    /**
     * The bitmap given as pathBitmap to setBitmaps; its size decides contentRect and the outline
     * points.
     */
    private var sourceBitmap: Bitmap? = null
    private var image: EditImage? = null
    /**
     * Its shapeX and shapeY are fractions of the layout width and height that mark the cell
     * centre.
     */
    private var itemData: GridShape? = null
    /**
     * Switches drawItem to an absolute canvas matrix scaled by the density bucket instead of the
     * item scale, and makes computeLayout size the shadow from screenWidth and screenHeight.
     */
    private var portrait: Boolean = false
    /**
     * Either 1 or -1. It is used as the horizontal scale in drawItem, and it flips the drag
     * direction, the sense of two-finger rotation and which mapped corners serve as handles.
     */
    private var mirrorSign: Int = 1
    /**
     * Border-rectangle corners in the first eight values and source-rectangle corners in the last
     * eight; computeLayout reads the width from indices 0 and 2 and the height from 9 and 11.
     */
    private var vertexPoints: FloatArray? = null
    /**
     * White anti-aliased stroke whose width getBorderSize reports while borderMode is on.
     */
    private var paint: Paint = Paint()
    private var shadowDrawable: NinePatchDrawable? = null
    /**
     * Both insets are negative, so RectF.inset grows the shadow rectangle outward by that many
     * pixels.
     */
    private var shadowInsetNormal: Float = 0.0f
    private var shadowInsetBorder: Float = 0.0f
    private var borderMode: Boolean = false
    /**
     * Rectangle from the origin to the cell's width and height, produced by computeLayout. While
     * it is null, drawItem draws nothing.
     */
    private var contentRect: RectF? = null
    /**
     * Assigned only on the portrait path of computeLayout, so setBitmaps with fitToLayout and a
     * shape needs portrait set before the call.
     */
    private var frameRect: RectF? = null
    /**
     * On the non-portrait path, computeLayout overwrites both with the size of sourceBitmap.
     */
    private var screenWidth: Float = 0.0f
    private var screenHeight: Float = 0.0f
    /**
     * Used instead of the density bucket for the portrait frame width and by updateShadowInset
     * when useScale is true.
     */
    private var scaleFactor: Float = 1.0f
    private var rotationAngle: Float = 1.0f
    private var frameOffsetX: Float = 0.0f
    private var frameOffsetY: Float = 0.0f
    private var svgPath: String = ""
    /**
     * Scale from photo pixels to shape-bitmap pixels; layoutBitmap sets it to the cover fit and
     * two-finger pinches multiply it.
     */
    private var bitmapScale: Float = 1.0f
    /**
     * Provides the shape bitmap used as the DST_IN and DST_OUT mask, and the display size and
     * offsets used for placement. layoutBitmap and drawItem dereference it without a null check.
     */
    private var sourceSvg: BitmapLoader.CellBitmapInfo? = null
    /**
     * Supplies the rotation, the scale relative to the layout width, and the centre as layout
     * fractions, all applied once in layoutBitmap.
     */
    private var layoutInfo: BitmapLoader.GridItemStyle? = null

    init {
        // Picks the density bucket first, because the border stroke width below and
        // updateShadowInset both read it.
        updateDensityScale(DensityUtils.getDensity(context))
        updateShadowInset(context.resources.displayMetrics.densityDpi, false)
        paint.setAntiAlias(true)
        paint.setColor(Color.WHITE)
        // The border is four units times the density bucket; with bucket 2.0 the stroke is 8
        // pixels.
        paint.setStrokeWidth(getDensityScale() * 4.0f)
        paint.setStyle(Paint.Style.STROKE)
        paint.setDither(true)
        // Starting with touchReset true makes the first two-finger MOVE a baseline rather than a
        // jump.
        touchReset = true
        pinchLastScale = 1.0f
        // Snapshots the starting values (zeros, and bitmapScale 1.0) so that restoreSnapshot
        // before any setEdited(true) returns to them.
        bitmapScaleSaved = bitmapScale
        downXSaved = downX
        downYSaved = downY
        moveXSaved = moveX
        moveYSaved = moveY
        movingSaved = moving
        picOffsetXSaved = picOffsetX
        picOffsetYSaved = picOffsetY
        centerXSaved = centerX
        centerYSaved = centerY
    }

    override fun copy(context: Context): BaseItem {
        // Delegates to copyItem, which builds a new item instead of sharing this one.
        return copyItem(context)
    }

    override fun draftFromJson(jsonObject: JsonObject): Any? {
        // Fills this same instance from the JSON and returns it, rather than creating a new item.
        return parseDraftJson(jsonObject)
    }

    /** For crash reports: the cell, the shape and the photo this item shows. */
    fun getDebugInfo(): String {
        return "mask=$maskIndex, svg=$svgPath, image=${image?.getDisplayPath()}"
    }

    fun getImage(): EditImage? {
        return image
    }

    fun setImage(editImage: EditImage?) {
        image = editImage
    }

    fun getItemData(): GridShape? {
        return itemData
    }

    fun setItemData(gridShape: GridShape?) {
        itemData = gridShape
    }

    fun setPortrait(portrait: Boolean) {
        this.portrait = portrait
    }

    fun getMirrorSign(): Int {
        return mirrorSign
    }

    /** The width of the border stroke drawn around the photo, 0 without a border. */
    fun getBorderSize(): Float {
        return if (borderMode) paint.strokeWidth else 0f
    }

    fun setBorderMode(border: Boolean) {
        borderMode = border
    }

    fun getScreenWidth(): Float {
        return screenWidth
    }

    fun setScreenWidth(screenWidth: Float) {
        this.screenWidth = screenWidth
    }

    fun getScreenHeight(): Float {
        return screenHeight
    }

    fun setScreenHeight(screenHeight: Float) {
        this.screenHeight = screenHeight
    }

    fun setScaleFactor(scaleFactor: Float) {
        this.scaleFactor = scaleFactor
    }

    fun setRotationAngle(rotationAngle: Float) {
        this.rotationAngle = rotationAngle
    }

    fun getSvgPath(): String {
        return svgPath
    }

    fun setSvgPath(svgPath: String) {
        this.svgPath = svgPath
    }

    fun setSourceSvg(bitmapInfo: BitmapLoader.CellBitmapInfo?) {
        sourceSvg = bitmapInfo
    }

    fun getSourceSvg(): BitmapLoader.CellBitmapInfo? {
        return sourceSvg
    }

    fun setLayoutInfo(gridItemStyle: BitmapLoader.GridItemStyle?) {
        layoutInfo = gridItemStyle
    }

    fun getInitialScale(): Float {
        return initialScale
    }

    fun setInitialScale(scale: Float) {
        initialScale = scale
    }

    fun setExtraOffsetX(offsetX: Int) {
        extraOffsetX = offsetX
    }

    fun getMaskIndex(): Int {
        return maskIndex
    }

    fun setMaskIndex(index: Int) {
        maskIndex = index
    }

    fun setMaskBitmap(bitmap: Bitmap?) {
        maskBitmap = bitmap
    }

    /**
     * Rounds the screen density to a bucket: exactly 1 stays 1.0, (1, 1.5] becomes 1.5, (1.5, 2]
     * becomes 2.0 and (2, 3] becomes 3.0. Any other value keeps the 1.0 set first. For example,
     * 2.625 gives 3.0.
     */
    fun updateDensityScale(scale: Float): Float {
        setDensityScale(1.0f)
        if (scale == 1.0f) {
            setDensityScale(1.0f)
        }
        if (scale > 1 && scale <= 1.5) {
            setDensityScale(1.5f)
        }
        if (scale > 1.5 && scale <= 2) {
            setDensityScale(2.0f)
        }
        if (scale > 2 && scale <= 3) {
            setDensityScale(3.0f)
        }
        return getDensityScale()
    }

    /**
     * Chooses a fixed negative inset from the density class, then makes the border inset larger by
     * the floored half border width. For example, XHIGH gives -4, and with scale 3 the half border
     * is 6, so the border inset is -10.
     */
    fun updateShadowInset(densityDpi: Int, useScale: Boolean) {
        // useScale picks the caller-set scaleFactor instead of the density bucket when the half
        // border width is derived.
        val scale = if (useScale) scaleFactor else getDensityScale()
        val halfBorderWidth = scale * 4.0f / 2
        shadowInsetNormal = when (densityDpi) {
            DisplayMetrics.DENSITY_LOW -> -1.0f
            DisplayMetrics.DENSITY_MEDIUM -> -2.0f
            DisplayMetrics.DENSITY_HIGH -> -3.0f
            DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH -> -4.0f
            else -> -3.0f
        }
        shadowInsetBorder = (shadowInsetNormal - floor(halfBorderWidth.toDouble())).toInt().toFloat()
    }

    fun flipMirror() {
        // drawItem reads the sign on its next pass; flipping twice returns to the unmirrored
        // state.
        mirrorSign = -mirrorSign
    }

    private fun toRect(rectF: RectF): Rect {
        // Each edge is rounded to the nearest integer separately, because NinePatchDrawable bounds
        // take a Rect.
        return Rect(
            Math.round(rectF.left),
            Math.round(rectF.top),
            Math.round(rectF.right),
            Math.round(rectF.bottom))
    }

    /**
     * Sizes come from sourceBitmap rather than the parameter, so setBitmaps has to assign
     * sourceBitmap before calling this.
     */
    private fun computeLayout(bitmap: Bitmap): RectF {
        val bitmapWidth: Int = sourceBitmap!!.getWidth()
        val bitmapHeight: Int = sourceBitmap!!.getHeight()
        // Half the border stroke; the border rectangle grows by this amount on the left and right
        // only.
        val borderWidth: Float = getDensityScale() * 4.0f / 2
        val sourceRect: RectF = RectF(0.0f, 0.0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
        val borderRect: RectF = RectF(
            sourceRect.left - borderWidth,
            sourceRect.top,
            sourceRect.right + borderWidth,
            sourceRect.bottom
        )
        // The vertex values are copied out now, so the shadow insets applied to sourceRect further
        // down do not change them.
        vertexPoints = floatArrayOf(
            borderRect.left,
            borderRect.top,
            borderRect.right,
            borderRect.top,
            borderRect.left,
            borderRect.bottom,
            borderRect.right,
            borderRect.bottom,
            sourceRect.left,
            sourceRect.top,
            sourceRect.left,
            sourceRect.bottom,
            sourceRect.right,
            sourceRect.top,
            sourceRect.right,
            sourceRect.bottom
        )
        // The width includes the full stroke: a 300-pixel bitmap at bucket 2.0 gives 300 + 2 × 4 =
        // 308. The height is the plain bitmap height.
        val width: Float = vertexPoints!![2] - vertexPoints!![0]
        val height: Float = vertexPoints!![11] - vertexPoints!![9]
        // corners, edge midpoints and center of the item bounds
        val boundsPoints: FloatArray = FloatArray(18)
        // The pairs run clockwise from the top-left corner: top-middle, top-right, right-middle,
        // bottom-right, bottom-middle, bottom-left and left-middle, with the centre last at
        // indices 16 and 17, where isOutsideView and scaleBy read it.
        boundsPoints[0] = 0.0f
        boundsPoints[1] = 0.0f
        boundsPoints[2] = width / 2
        boundsPoints[3] = 0.0f
        boundsPoints[4] = width
        boundsPoints[5] = 0.0f
        boundsPoints[6] = width
        boundsPoints[7] = height / 2
        boundsPoints[8] = width
        boundsPoints[9] = height
        boundsPoints[10] = width / 2
        boundsPoints[11] = height
        boundsPoints[12] = 0.0f
        boundsPoints[13] = height
        boundsPoints[14] = 0.0f
        boundsPoints[15] = height / 2
        boundsPoints[16] = width / 2
        boundsPoints[17] = height / 2
        // srcPs keeps the untransformed points. dstPs is a separate copy that drawItem overwrites
        // with the mapped points on every draw.
        srcPs = boundsPoints
        dstPs = srcPs.clone()
        // Portrait sizes the shadow from the screen. The frame adds the full border width, twice
        // half of scaleFactor × 4, to the screen width.
        if (portrait) {
            var portraitRect: RectF = RectF(0.0f, 0.0f, screenWidth, screenHeight)
            if (borderMode) {
                portraitRect.inset(shadowInsetBorder, shadowInsetBorder)
            } else {
                portraitRect.inset(shadowInsetNormal, shadowInsetNormal)
            }
            if (shadowDrawable != null) {
                shadowDrawable!!.setBounds(toRect(portraitRect))
            }
            var portraitFrame: RectF = RectF(
                0.0f,
                0.0f,
                screenWidth + 2 * (scaleFactor * 4.0f / 2),
                screenHeight
            )
            frameRect = portraitFrame
        } else {
            // Outside portrait, the screen size becomes the bitmap size and the shadow hugs the
            // inset source rectangle.
            screenWidth = bitmapWidth.toFloat()
            screenHeight = bitmapHeight.toFloat()
            if (borderMode) {
                sourceRect.inset(shadowInsetBorder, shadowInsetBorder)
            } else {
                sourceRect.inset(shadowInsetNormal, shadowInsetNormal)
            }
            if (shadowDrawable != null) {
                shadowDrawable!!.setBounds(toRect(sourceRect))
            }
        }
        // The rectangle starts at the origin, so its half width and half height serve as the cell
        // centre and pivot in drawItem.
        return RectF(0.0f, 0.0f, width, height)
    }

    /**
     * A null or recycled photo is ignored completely and the previous bitmaps and layout are kept;
     * the release hook runs only before an actual replacement.
     */
    fun setBitmaps(bitmap: Bitmap?, fitToLayout: Boolean, pathBitmap: Bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            release()
            this.bitmap = bitmap
            this.sourceBitmap = pathBitmap
            contentRect = computeLayout(pathBitmap)
            if (fitToLayout) {
                val shape = itemData
                if (shape != null) {
                    // Places the frame so the shape's centre fraction falls on the layout. For
                    // example, shapeX 0.25 on a 1000-pixel layout with a 308-pixel frame gives 250
                    // - 154 = 96.
                    frameOffsetX = shape.shapeX * getLayoutWidth() - frameRect!!.width() / 2.0f
                    frameOffsetY = shape.shapeY * getLayoutHeight() - frameRect!!.height() / 2.0f
                }
            }
            val shape = itemData
            if (shape != null) {
                // Uses the same centring for the cell itself whenever a shape is present, whatever
                // fitToLayout is.
                setLeft(shape.shapeX * getLayoutWidth() - contentRect!!.width() / 2.0f)
                setTop(shape.shapeY * getLayoutHeight() - contentRect!!.height() / 2.0f)
            }
        }
    }

    /**
     * Needs sourceSvg and bitmap set. The photo gets the larger of the two ratios so it covers the
     * shape bitmap entirely, centred. For example, a 400x300 shape with an 800x400 photo gives
     * ratios 0.5 and 0.75, scale 0.75, a 600x300 photo, picOffsetX -100, picOffsetY 0 and centre
     * (200, 150).
     */
    fun layoutBitmap() {
        if (layoutApplied) {
            return
        }
        val widthScale = (sourceSvg!!.bitmap.width.toFloat() * 1.0f) / bitmap!!.width * 1.0f
        val heightScale = (sourceSvg!!.bitmap.height.toFloat() * 1.0f) / bitmap!!.height * 1.0f
        bitmapScale = max(widthScale, heightScale)
        val scaledWidth = bitmap!!.width * bitmapScale
        val scaledHeight = bitmap!!.height * bitmapScale
        picOffsetX = (sourceSvg!!.bitmap.width - scaledWidth) / 2
        picOffsetY = (sourceSvg!!.bitmap.height - scaledHeight) / 2
        centerX = picOffsetX + scaledWidth / 2
        centerY = picOffsetY + scaledHeight / 2
        if (layoutInfo != null) {
            // Converts the radian rotation to whole degrees, truncating, so π/2 becomes 90. It is
            // added both to the offset degree that drawItem turns by and to the base degree that
            // undoes drags.
            val rotationDegrees = (layoutInfo!!.rotation * 180.0f / Math.PI).toInt()
            rotateBy(rotationDegrees)
            setBaseDegree(getBaseDegree() + rotationDegrees)
            val layoutScale = layoutInfo!!.scale
            val targetPx = getLayoutWidth() * layoutScale
            // The factor makes the resulting scale equal targetPx / displayWidth. For example, a
            // 1000-pixel layout with layout scale 0.5 gives a target of 500, and with displayWidth
            // 250 the scale becomes 2. scaleBy rejects factors of 3 or more and leaves the scale
            // unchanged.
            scaleBy(targetPx / sourceSvg!!.displayWidth / getScale())
            AppLog.debug("calcBitmapParam svg:$this, original matric: ${sourceSvg!!.bitmap.width}, ${sourceSvg!!.bitmap.height}, mask: ${sourceSvg!!.bitmap.width}, ${sourceSvg!!.bitmap.height}, maskW=$targetPx, final baseScale=${getBaseScale()}")
            // Centres the cell's display box on the layout fraction and then adds the shape's own
            // offsets. For example, a centre of 0.5 on 1000 pixels with displayWidth 250 gives 375
            // + offsetX.
            val offsetX = layoutInfo!!.center.first * getLayoutWidth()
            val newOffsetX = offsetX - sourceSvg!!.displayWidth / 2.0f
            setLeft(newOffsetX + sourceSvg!!.offsetX)
            val offsetY = layoutInfo!!.center.second * getLayoutHeight()
            val newOffsetY = offsetY - sourceSvg!!.displayHeight / 2.0f
            setTop(newOffsetY + sourceSvg!!.offsetY)
            // Writes the layout centre back into the shape so that later setBitmaps calls and the
            // draft use the same centre.
            if (itemData != null) {
                itemData!!.shapeX = layoutInfo!!.center.first
                itemData!!.shapeY = layoutInfo!!.center.second
            }
        }
        // The blur bitmap gets the same cover-and-centre fit as the photo, against the shape
        // bitmap's size.
        if (maskBitmap != null) {
            val maskSourceRect = RectF(
                0.0f,
                0.0f,
                sourceSvg!!.bitmap.width.toFloat(),
                sourceSvg!!.bitmap.height.toFloat()
            )
            val widthScale = (maskSourceRect.width() * 1.0f) / maskBitmap!!.width
            val heightScale = (maskSourceRect.height() * 1.0f) / maskBitmap!!.height
            blurBitmapScale = max(widthScale * 1.0f, heightScale * 1.0f)
            val scaledWidth = maskBitmap!!.width * blurBitmapScale
            val scaledHeight = maskBitmap!!.height * blurBitmapScale
            blurOffsetX = (sourceSvg!!.bitmap.width - scaledWidth) / 2
            blurOffsetY = (sourceSvg!!.bitmap.height - scaledHeight) / 2
        }
        layoutApplied = true
    }

    /**
     * In portrait, the canvas matrix is first replaced by identity so the item matrix is absolute.
     * Otherwise the item matrix stacks on whatever transform the canvas already has.
     */
    private fun applyCanvasMatrix(canvas: Canvas, matrix: Matrix) {
        if (portrait) {
            canvas.setMatrix(Matrix())
            canvas.concat(matrix)
        } else {
            canvas.concat(matrix)
        }
    }

    /**
     * Rebuilds the item matrix on every call: scale, then horizontal mirror about the cell centre,
     * then rotation by the offset degree, then translation. It maps the outline points, handles
     * leaving the layout, and then draws the grey cell, the blur, the photo and, in edit mode, the
     * dimming and the frame as separate layers.
     */
    override fun drawItem(canvas: Canvas) {
        if (contentRect == null) {
            return
        }
        // Resetting first keeps transforms from compounding across draws.
        getItemMatrix().reset()
        if (portrait) {
            val matrix = getItemMatrix()
            // Portrait scales by the density bucket and the rest by the item scale; in both cases
            // the pivot is the cell centre.
            matrix.postScale(
                getDensityScale(),
                getDensityScale(),
                contentRect!!.width() / 2,
                contentRect!!.height() / 2
            )
            val mirrorMatrix = getItemMatrix()
            val sign = mirrorSign.toFloat()
            // An x-scale of -1 about the centre mirrors the cell without moving it.
            mirrorMatrix.postScale(
                sign,
                1.0f,
                contentRect!!.width() / 2,
                contentRect!!.height() / 2
            )
        } else {
            val matrix = getItemMatrix()
            matrix.postScale(
                getScale(),
                getScale(),
                contentRect!!.width() / 2,
                contentRect!!.height() / 2
            )
            val mirrorMatrix = getItemMatrix()
            val sign = mirrorSign.toFloat()
            mirrorMatrix.postScale(
                sign,
                1.0f,
                contentRect!!.width() / 2,
                contentRect!!.height() / 2
            )
        }
        getItemMatrix().postRotate(
            getOffsetDegree(),
            contentRect!!.width() / 2,
            contentRect!!.height() / 2
        )
        // Left as identity, so the shape bitmap is always drawn at the item-space origin, matching
        // maskRect.
        val maskMatrix = Matrix()
        val translateX: Float
        val translateY: Float
        if (portrait) {
            // In portrait, the translation is rescaled from item-scale units to the density
            // bucket. For example, transX 100 with bucket 2 and scale 4 gives 50 plus the parent
            // offset.
            translateX = getTransX() * getDensityScale() / getScale() + getParentOffsetX()
            translateY = getTransY() * getDensityScale() / getScale() + getParentOffsetY()
        } else {
            translateX = getTransX() + getParentOffsetX()
            translateY = getTransY() + getParentOffsetY()
        }
        getItemMatrix().postTranslate(translateX, translateY)
        // dstPs now holds the on-screen positions of the nine outline points; isOutsideView and
        // the corner-handle methods read them.
        getItemMatrix().mapPoints(dstPs, srcPs)
        val outsideView = isOutsideView(dstPs)
        checkInParent(this, outsideView)
        // Leaving the layout restores the saved offset first if a reset is pending. On the first
        // draw while outside, it records the current offset as the saved one and raises the
        // out-of-bounds flags. Coming back inside clears both flags.
        if (outsideView) {
            if (isNeedReset()) {
                setNeedReset(false)
                resetState()
                setOutOfBounds(false)
                setShowOutOfBounds(false)
            }
            if (!isOutOfBounds()) {
                setOutOfBounds(true)
                resetPosition()
                setShowOutOfBounds(true)
            }
        } else {
            setShowOutOfBounds(false)
            setOutOfBounds(false)
        }
        // Bounds of the shape bitmap in item space; every layer clips or masks against it.
        val maskRect = RectF(0.0f, 0.0f, sourceSvg!!.bitmap.width.toFloat(), sourceSvg!!.bitmap.height.toFloat())

        // grey background of the cell shape while editing
        val layerSave = canvas.saveLayer(
            0.0f,
            0.0f,
            canvas.width.toFloat(),
            canvas.height.toFloat(),
            null as Paint?,
            31
        )
        applyCanvasMatrix(canvas, getItemMatrix())
        if (isEdited()) {
            canvas.clipRect(maskRect.left, maskRect.top, maskRect.right, maskRect.bottom)
            maskPaint.setColor(0xFFB3B3B3.toInt())
            maskPaint.setStyle(Paint.Style.FILL)
            canvas.drawRect(maskRect, maskPaint)
            clipPaint.setAntiAlias(true)
            // DST_IN keeps the grey only where the shape bitmap is opaque, so the grey takes the
            // cell's outline.
            clipPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
            canvas.drawBitmap(sourceSvg!!.bitmap, maskMatrix, clipPaint)
            // clipPaint is shared with the later layers, so its xfermode is cleared before the
            // layer closes.
            clipPaint.setXfermode(null)
        }
        // Restoring composites the masked layer onto the canvas; without the separate layer,
        // DST_IN would also erase what is already drawn below.
        canvas.restoreToCount(layerSave)

        // blurred background clipped to the cell shape
        val layerSave1 = canvas.saveLayer(
            0.0f,
            0.0f,
            canvas.width.toFloat(),
            canvas.height.toFloat(),
            null as Paint?,
            31
        )
        applyCanvasMatrix(canvas, getItemMatrix())
        clipPaint.setAntiAlias(true)
        val xfermode: Xfermode? = null
        clipPaint.setXfermode(xfermode)
        // The blur is clipped one pixel inside the shape's bounds and then masked by the shape
        // with DST_IN, so it shows only within the cell outline.
        val blurBitmap = maskBitmap
        if (blurBitmap != null) {
            val blurMatrix = Matrix()
            blurMatrix.postScale(blurBitmapScale, blurBitmapScale, 0.0f, 0.0f)
            blurMatrix.postTranslate(blurOffsetX, blurOffsetY)
            blurMatrix.mapRect(RectF(0.0f, 0.0f, blurBitmap.width.toFloat(), blurBitmap.height.toFloat()))
            canvas.clipRect(
                maskRect.left + 1,
                maskRect.top + 1,
                maskRect.right - 1,
                maskRect.bottom - 1
            )
            canvas.drawBitmap(blurBitmap, blurMatrix, clipPaint)
            canvas.clipRect(0, 0, canvas.width, canvas.height)
            clipPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
            canvas.drawBitmap(sourceSvg!!.bitmap, maskMatrix, clipPaint)
            clipPaint.setXfermode(xfermode)
        }
        canvas.restoreToCount(layerSave1)

        val currentBitmap = bitmap
        if (currentBitmap != null) {
            // A recycled photo ends the draw here, after the grey and blur layers have already
            // been drawn.
            if (currentBitmap.isRecycled()) {
                return
            }
            val scaleMatrix = Matrix()
            val imageScale = bitmapScale
            scaleMatrix.setScale(imageScale, imageScale, 0.0f, 0.0f)
            val imageWidth = currentBitmap.width * imageScale
            val imageHeight = currentBitmap.height * imageScale
            val itemScale = getScale()
            val sign = mirrorSign
            // Converts the drag from view pixels to item units by dividing by the item scale, and
            // flips x when mirrored. For example, a 40-pixel drag right at scale 2 gives 20, or
            // -20 when mirrored.
            val moveDx = sign * (moveX - downX) / itemScale
            val moveDy = (moveY - downY) / itemScale
            // Turning the drag by the negative base degree (positive when mirrored) cancels the
            // cell's own rotation, so the photo follows the finger.
            val moveDegree = if (sign == 1) -getBaseDegree() else getBaseDegree()
            val rotateMatrix = Matrix()
            rotateMatrix.postRotate(moveDegree, 0.0f, 0.0f)
            val movePoints = Array(2) { 0.0f }
            movePoints[0] = moveDx
            movePoints[1] = moveDy
            val mappedMove = movePoints.toFloatArray()
            rotateMatrix.mapPoints(mappedMove)
            val rotatedDx = mappedMove[0]
            val rotatedDy = mappedMove[1]
            AppLog.debug("processTouchEvent tx_2:" + rotatedDx + ", ty_2=" + rotatedDy)
            // The drag is added only while moving, and both offset and drag are truncated to whole
            // pixels first.
            val imageLeft = if (moving) picOffsetX.toInt() + rotatedDx.toInt() else picOffsetX.toInt()
            val imageTop = if (moving) picOffsetY.toInt() + rotatedDy.toInt() else picOffsetY.toInt()
            AppLog.debug("processTouchEvent currentPicOffsetX:" + picOffsetX + ", bitmapScale=" + bitmapScale
                    + ", moving=" + moving)
            AppLog.debug("processTouchEvent currentPicOffsetY:" + picOffsetY + ", moveY=" + moveY + ", lastDownY="
                    + downY)
            val srcRect = Rect(0, 0, currentBitmap.width, currentBitmap.height)
            val destRect: RectF
            // While dragging, the centre follows the moved corner. Otherwise the rectangle is
            // rebuilt around the stored centre at the current size, and picOffset is updated to
            // match. For example, with centre (200, 150) and a 600x300 photo the rectangle is
            // (-100, 0, 500, 300); after a 1.5× pinch it is (-250, -75, 650, 375).
            if (moving) {
                val leftF = imageLeft.toFloat()
                centerX = imageWidth / 2 + leftF
                val topF = imageTop.toFloat()
                centerY = imageHeight / 2 + topF
                destRect = RectF(leftF, topF, leftF + imageWidth, topF + imageHeight)
            } else {
                destRect = RectF(
                    centerX - imageWidth / 2,
                    centerY - imageHeight / 2,
                    centerX + imageWidth / 2,
                    centerY + imageHeight / 2
                )
                AppLog.debug("processTouchEvent lastCenterX:" + centerX + ", lastCenterY=" + centerY
                        + ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight + ", destRect=" + destRect)
                picOffsetX = destRect.left
                picOffsetY = destRect.top
            }
            val imageMatrix = Matrix()
            // The rectangle's width over the photo width equals bitmapScale, so the photo is
            // scaled first, turned about its own scaled centre by bitmapOffsetDegree, and then
            // moved into place.
            val fitScale = destRect.width() / srcRect.width()
            imageMatrix.postScale(fitScale, fitScale, 0.0f, 0.0f)
            imageMatrix.postRotate(bitmapOffsetDegree, imageWidth / 2, imageHeight / 2)
            imageMatrix.postTranslate(destRect.left, destRect.top)
            val mappedImageRect = RectF(0.0f, 0.0f, currentBitmap.width.toFloat(), currentBitmap.height.toFloat())
            imageMatrix.mapRect(mappedImageRect)

            // the photo, clipped to the cell shape unless editing
            val layerSave2 = canvas.saveLayer(
                0.0f,
                0.0f,
                canvas.width.toFloat(),
                canvas.height.toFloat(),
                null as Paint?,
                31
            )
            applyCanvasMatrix(canvas, getItemMatrix())
            // Outside edit mode, the photo is clipped one pixel inside the shape and masked by it.
            // In edit mode, the whole photo shows, including any overhang.
            if (!isEdited()) {
                canvas.clipRect(
                    maskRect.left + 1,
                    maskRect.top + 1,
                    maskRect.right - 1,
                    maskRect.bottom - 1
                )
            }
            clipPaint.setAntiAlias(true)
            clipPaint.setXfermode(xfermode)
            // The dimming layer calls setColor with a translucent colour on this shared paint,
            // which also lowers its alpha. Without this reset, the photo would be drawn
            // see-through on the following draws.
            clipPaint.setAlpha(255)
            canvas.drawBitmap(currentBitmap, imageMatrix, clipPaint)
            if (!isEdited()) {
                clipPaint.setAntiAlias(true)
                clipPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
                canvas.drawBitmap(sourceSvg!!.bitmap, maskMatrix, clipPaint)
            }
            clipPaint.setXfermode(xfermode)
            canvas.restoreToCount(layerSave2)

            if (isEdited()) {
                // dim the part of the photo outside the cell shape
                val layerSave3 = canvas.saveLayer(
                    0.0f,
                    0.0f,
                    canvas.width.toFloat(),
                    canvas.height.toFloat(),
                    null as Paint?,
                    31
                )
                applyCanvasMatrix(canvas, getItemMatrix())
                val shadeColor = 0xCC000000.toInt()
                maskPaint.setColor(shadeColor)
                maskPaint.setStyle(Paint.Style.FILL)
                AppLog.debug("processTouchEvent bitmap mask rect " + mappedImageRect)
                val path = Path()
                // The dimming is a path through the four mapped photo corners rather than a mapped
                // rectangle, so it stays turned with bitmapOffsetDegree; DST_OUT then removes it
                // wherever the shape is opaque.
                imageMatrix.mapRect(RectF(0.0f, 0.0f, currentBitmap.width.toFloat(), currentBitmap.height.toFloat()))
                val corners = floatArrayOf(
                    0.0f, 0.0f,
                    currentBitmap.width.toFloat(), 0.0f,
                    currentBitmap.width.toFloat(), currentBitmap.height.toFloat(),
                    0.0f, currentBitmap.height.toFloat()
                )
                imageMatrix.mapPoints(corners)
                path.moveTo(corners[0], corners[1])
                path.lineTo(corners[2], corners[3])
                path.lineTo(corners[4], corners[5])
                path.lineTo(corners[6], corners[7])
                path.lineTo(corners[0], corners[1])
                clipPaint.setColor(shadeColor)
                clipPaint.setStyle(Paint.Style.FILL)
                canvas.drawPath(path, clipPaint)
                clipPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OUT))
                canvas.drawBitmap(sourceSvg!!.bitmap, maskMatrix, clipPaint)
                canvas.restoreToCount(layerSave3)

                // frame around the photo
                maskPaint.setAntiAlias(true)
                maskPaint.setColor(0x33FFFFFF)
                // The stroke width is divided by the photo scale because the canvas is about to be
                // concatenated with imageMatrix. For example, 6 pixels of 2 dp at bitmapScale 0.75
                // becomes 8 photo pixels, which draws as 6 item units.
                maskPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 2.0f) / imageScale)
                maskPaint.setStyle(Paint.Style.STROKE)
                val layerSave4 = canvas.saveLayer(
                    0.0f,
                    0.0f,
                    canvas.width.toFloat(),
                    canvas.height.toFloat(),
                    null as Paint?,
                    31
                )
                applyCanvasMatrix(canvas, getItemMatrix())
                // From here on, drawing happens in photo pixel coordinates, so the frame and the
                // crosses turn and scale with the photo.
                canvas.concat(imageMatrix)
                // Pushing each edge out by half the stroke keeps the whole stroke outside the
                // photo's edges.
                val frameLeft = -maskPaint.getStrokeWidth() / 2
                val frameTop = -maskPaint.getStrokeWidth() / 2
                val frameRight = currentBitmap.width + maskPaint.getStrokeWidth() / 2
                val frameBottom = currentBitmap.height + maskPaint.getStrokeWidth() / 2
                canvas.drawRect(RectF(frameLeft, frameTop, frameRight, frameBottom), maskPaint)
                DensityUtils.dpToPx(getContext(), 6.0f)

                // small cross handles at the corners and edge midpoints
                val crossSize = (DensityUtils.dpToPx(getContext(), 2.0f) / imageScale).toInt()
                maskPaint.setColor(Color.WHITE)
                maskPaint.setStrokeWidth(0.0f)
                maskPaint.setStyle(Paint.Style.FILL)
                val baseOffset = -crossSize / 2
                val size = crossSize.toFloat()
                val longStart = -1.5f * size
                val base = baseOffset.toFloat()
                val longStartOffset = longStart + base
                val shortStart = -0.5f * size
                val shortStartOffset = shortStart + base
                val longEnd = 1.5f * size
                val longEndOffset = longEnd + base
                val shortEnd = size * 0.5f
                val shortEndOffset = base + shortEnd
                canvas.drawRect(RectF(longStartOffset, shortStartOffset, longEndOffset, shortEndOffset), maskPaint)
                canvas.drawRect(RectF(shortStartOffset, longStartOffset, shortEndOffset, longEndOffset), maskPaint)
                val topMidX = (currentBitmap.width / 2).toFloat()
                canvas.drawRect(RectF(longStart + topMidX, shortStartOffset, longEnd + topMidX, shortEndOffset), maskPaint)
                canvas.drawRect(RectF(shortStart + topMidX, longStartOffset, topMidX + shortEnd, longEndOffset), maskPaint)
                val bitmapWidth = currentBitmap.width
                val halfCross = crossSize / 2
                val topRightX = (bitmapWidth + halfCross).toFloat()
                canvas.drawRect(RectF(longStart + topRightX, shortStartOffset, longEnd + topRightX, shortEndOffset), maskPaint)
                canvas.drawRect(RectF(shortStart + topRightX, longStartOffset, topRightX + shortEnd, longEndOffset), maskPaint)
                val bottomLeftY = (currentBitmap.height + halfCross).toFloat()
                canvas.drawRect(RectF(longStartOffset, shortStart + bottomLeftY, longEndOffset, shortEnd + bottomLeftY), maskPaint)
                canvas.drawRect(RectF(shortStartOffset, longStart + bottomLeftY, shortEndOffset, bottomLeftY + longEnd), maskPaint)
                val bottomMidXInt = currentBitmap.width / 2
                val bottomMidYInt = currentBitmap.height + halfCross
                val bottomMidX = bottomMidXInt.toFloat()
                val bottomMidY = bottomMidYInt.toFloat()
                canvas.drawRect(RectF(longStart + bottomMidX, shortStart + bottomMidY, longEnd + bottomMidX, shortEnd + bottomMidY), maskPaint)
                canvas.drawRect(RectF(shortStart + bottomMidX, longStart + bottomMidY, bottomMidX + shortEnd, bottomMidY + longEnd), maskPaint)
                val bottomRightXInt = currentBitmap.width + halfCross
                val bottomRightYInt = currentBitmap.height + halfCross
                val bottomRightX = bottomRightXInt.toFloat()
                val bottomRightY = bottomRightYInt.toFloat()
                canvas.drawRect(RectF(longStart + bottomRightX, shortStart + bottomRightY, longEnd + bottomRightX, shortEnd + bottomRightY), maskPaint)
                canvas.drawRect(RectF(shortStart + bottomRightX, longStart + bottomRightY, shortEnd + bottomRightX, longEnd + bottomRightY), maskPaint)
                canvas.restoreToCount(layerSave4)
            }
        }
    }

    fun rotateBy(degrees: Int) {
        // Only adds to the offset degree, without the superclass rotation that the Float overload
        // calls; layoutBitmap uses this overload for the layoutInfo turn.
        setOffsetDegree(getOffsetDegree() + degrees)
    }

    /** The ROT handle's turn: the photo is drawn turned by its offset degree. */
    override fun rotateBy(degrees: Float) {
        super.rotateBy(degrees)
        setOffsetDegree(getOffsetDegree() + degrees)
    }

    override fun rotateByFloat(radians: Float) {
        // Adds its argument to the offset degree unchanged.
        setOffsetDegree(getOffsetDegree() + radians)
    }

    override fun scaleBy(factor: Float): Boolean {
        // Only the factor decides the result. A factor below 3 multiplies the scale, copies it
        // into the base scale and returns true; otherwise nothing changes and false is returned.
        // For example, scale 2 with factor 1.2 becomes 2.4.
        val tempMatrix = Matrix(getItemMatrix())
        tempMatrix.postScale(factor, factor, dstPs[16], dstPs[17])
        var points = srcPs.clone()
        tempMatrix.mapPoints(points, srcPs)
        val points2 = getDistance(points[0], points[1], points[12], points[13])
        val diagonalLength = getDistance(points[0], points[1], points[4], points[5])
        val diagImgDis = if (points2 > diagonalLength) 1 else if (points2 == diagonalLength) 0 else -1
        val nineImgLongSide = if (getLayoutHeight() >= getLayoutWidth()) getLayoutHeight() else getLayoutWidth()
        if (factor < 3.0f) {
            setScale(getScale() * factor)
            setBaseScale(getScale())
            return true
        }
        return false
    }

    fun copyItem(context: Context): CustomGridItem {
        // The copy starts with a fresh matrix and copies placement, photo touch state and blur
        // fit. image, itemData, sourceSvg and maskBitmap are the same objects as in this item.
        var copyItem: CustomGridItem = CustomGridItem(context)
        // The photo, sourceBitmap, contentRect, portrait and layoutInfo are not carried over, so
        // the copy draws nothing until setBitmaps gives it a contentRect. Its layoutApplied starts
        // false, so a layoutBitmap call on it refits the photo over the copied offsets.
        copyItem.setItemMatrix(Matrix())
        copyItem.setImgPath(getImgPath())
        copyItem.setTransX(getTransX())
        copyItem.setTransY(getTransY())
        copyItem.mirrorSign = mirrorSign
        copyItem.setOffsetDegree(getOffsetDegree())
        copyItem.setCurrentHeight(getCurrentHeight())
        copyItem.setCurrentWidth(getCurrentWidth())
        copyItem.setScale(getScale())
        val currentCenter: FloatArray = this.getCurrentCenter()
        copyItem.setCurrentCenter(currentCenter)
        copyItem.setInitWidth(getInitWidth())
        copyItem.setInitHeight(getInitHeight())
        copyItem.setLayoutWidth(getLayoutWidth())
        copyItem.setLayoutHeight(getLayoutHeight())
        copyItem.image = image
        copyItem.itemData = itemData
        copyItem.setBaseScale(getBaseScale())
        copyItem.borderMode = borderMode
        copyItem.shadowInsetBorder = shadowInsetBorder
        copyItem.shadowInsetNormal = shadowInsetNormal
        copyItem.screenWidth = screenWidth
        copyItem.screenHeight = screenHeight
        copyItem.svgPath = svgPath
        copyItem.sourceSvg = sourceSvg
        copyItem.bitmapScale = bitmapScale
        copyItem.downX = downX
        copyItem.downY = downY
        copyItem.moveX = moveX
        copyItem.moveY = moveY
        copyItem.moving = moving
        copyItem.picOffsetX = picOffsetX
        copyItem.picOffsetY = picOffsetY
        copyItem.centerX = centerX
        copyItem.centerY = centerY
        copyItem.bitmapOffsetDegree = bitmapOffsetDegree
        copyItem.maskBitmap = maskBitmap
        copyItem.blurBitmapScale = blurBitmapScale
        copyItem.blurOffsetX = blurOffsetX
        copyItem.blurOffsetY = blurOffsetY
        return copyItem
    }

    override fun moveBy(dx: Float, dy: Float) {
        // Moves the whole cell through the inherited offset; the photo's position inside the cell
        // is unaffected.
        setOffsetX(getOffsetX() + dx)
        setOffsetY(getOffsetY() + dy)
    }

    override fun resetPosition() {
        // Records the current offset, truncated to whole pixels (123.7 becomes 123), as the offset
        // that resetState later restores; the cell itself is not moved here.
        setSavedOffsetX(getOffsetX().toInt())
        setSavedOffsetY(getOffsetY().toInt())
    }

    override fun resetState() {
        // Clears both out-of-bounds flags before restoring the offset saved by resetPosition.
        setOutOfBounds(false)
        setShowOutOfBounds(false)
        restoreSavedOffset()
    }

    fun isOutsideView(originalPoints: FloatArray): Boolean {
        // the item counts as inside while its center or a point of the shrunk outline is in the layout
        val padding = 0.75f
        if (originalPoints[16] > 0 && originalPoints[16] < getLayoutWidth() && originalPoints[17] > 0 && originalPoints[17] < getLayoutHeight()) {
            return false
        }
        // For example, in a 1000x1000 layout with the centre at (-50, 500) and the right-middle
        // point at (150, 500), shrinking to 75% gives x = -50 + 0.75 × 200 = 100, which is inside,
        // so the result is false. All comparisons are strict, so points on the layout edge count
        // as outside.
        val paddedPoints = FloatArray(18)
        getTempMatrix().reset()
        getTempMatrix().postScale(padding, padding, originalPoints[16], originalPoints[17])
        getTempMatrix().mapPoints(paddedPoints, originalPoints)
        if (paddedPoints[0] > 0 && paddedPoints[0] < getLayoutWidth() && paddedPoints[1] > 0 && paddedPoints[1] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[2] > 0 && paddedPoints[2] < getLayoutWidth() && paddedPoints[3] > 0 && paddedPoints[3] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[4] > 0 && paddedPoints[4] < getLayoutWidth() && paddedPoints[5] > 0 && paddedPoints[5] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[6] > 0 && paddedPoints[6] < getLayoutWidth() && paddedPoints[7] > 0 && paddedPoints[7] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[8] > 0 && paddedPoints[8] < getLayoutWidth() && paddedPoints[9] > 0 && paddedPoints[9] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[10] > 0 && paddedPoints[10] < getLayoutWidth() && paddedPoints[11] > 0 && paddedPoints[11] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[12] > 0 && paddedPoints[12] < getLayoutWidth() && paddedPoints[13] > 0 && paddedPoints[13] < getLayoutHeight()) {
            return false
        }
        if (paddedPoints[14] > 0 && paddedPoints[14] < getLayoutWidth() && paddedPoints[15] > 0 && paddedPoints[15] < getLayoutHeight()) {
            return false
        }
        return true
    }

    fun onTouchEvent(event: MotionEvent) {
        // action is the raw value including pointer-index bits, so each of the comparisons below
        // matches only one exact pointer index.
        val pointerCount = MotionEventCompat.getPointerCount(event)
        val action: Int = event.action
        // 261 is the second pointer down and 262 the second pointer up, which is pointer up with
        // index 1 in the pointer-index bits (6 + 256).
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    if (action != MotionEvent.ACTION_CANCEL) {
                        // This is a pointer going up with index 0. The drag is re-anchored at the
                        // event position, so the next MOVE measures from there.
                        if (action != MotionEvent.ACTION_POINTER_UP) {
                            if (action != 261) {
                                if (action == 262) {
                                    touchReset = true
                                    AppLog.debug("processTouchEvent touch ACTION_POINTER_1_UP:point x=" + event.x + ", y=" + event.y)
                                    touchReset = true
                                    downX = event.x
                                    downY = event.y
                                    moveX = event.x
                                    moveY = event.y
                                }
                            } else {
                                touchReset = true
                            }
                        } else {
                            AppLog.debug("processTouchEvent touch point up:point x=" + event.x + ", y=" + event.y)
                            touchReset = true
                            downX = event.x
                            downY = event.y
                            moveX = event.x
                            moveY = event.y
                        }
                    } else {
                        // CANCEL is handled like UP: the drag is folded into picOffset and moveX
                        // and moveY fall back to the down point, so the live drag reads zero.
                        if (moving) {
                            picOffsetX += moveX - downX
                            picOffsetY += moveY - downY
                        }
                        moving = false
                        moveX = downX
                        moveY = downY
                        touchReset = true
                    }
                } else {
                    // The position is updated for every MOVE; with exactly two pointers, moving is
                    // cleared again so the pinch does not also drag the photo.
                    moveX = event.x
                    moveY = event.y
                    moving = true
                    if (pointerCount == 2) {
                        moving = false
                        if (touchReset) {
                            touchReset = false
                            pinchLastScale = MultiTouchTracker.getInstance().getDistance(event)
                            lastSpan = MultiTouchTracker.getInstance().getRotation(event)
                        } else {
                            currentSpan = MultiTouchTracker.getInstance().getRotation(event)
                            // The turn is the previous angle minus the new one, subtracted instead
                            // when mirrored. For example, going from 30 to 40 lowers
                            // bitmapOffsetDegree by 10, or raises it by 10 when mirrored.
                            val rotationDelta = lastSpan - currentSpan
                            if (mirrorSign == -1) {
                                bitmapOffsetDegree -= rotationDelta
                            } else {
                                bitmapOffsetDegree += rotationDelta
                            }
                            lastSpan = currentSpan
                            val distance: Float = MultiTouchTracker.getInstance().getDistance(event)
                            // A zero baseline would divide by zero, so that MOVE only sets a new
                            // baseline.
                            if (pinchLastScale != 0.0f) {
                                if (distance / pinchLastScale > 1.0f) {
                                    AppLog.debug("processTouchEvent touch scale :" + distance / pinchLastScale)
                                    // For example, fingers moving from 200 to 240 pixels apart
                                    // give a ratio of 1.2, so bitmapScale goes from 0.75 to 0.9.
                                    bitmapScale *= distance / pinchLastScale
                                } else {
                                    // shrink only while the item is still large enough
                                    if (getCurrentWidth() >= 10.0f && getCurrentHeight() >= 10.0f) {
                                        AppLog.debug("processTouchEvent touch scale :" + distance / pinchLastScale)
                                        bitmapScale *= distance / pinchLastScale
                                    }
                                }
                            }
                            // The baseline moves on every MOVE, so ratios chain: 200 to 220 to 240
                            // gives 1.1 × 1.0909 = 1.2 overall.
                            pinchLastScale = distance
                        }
                    }
                }
            } else {
                AppLog.debug("processTouchEvent touch up event:moving=" + moving)
                if (moving) {
                    // Commits the raw view-pixel drag to picOffset before clearing moving.
                    picOffsetX += moveX - downX
                    picOffsetY += moveY - downY
                }
                moving = false
                moveX = downX
                moveY = downY
                touchReset = true
            }
        } else {
            // A first finger down anchors both the start and the current position, so a later UP
            // without a MOVE adds nothing.
            downX = event.x
            downY = event.y
            moveX = event.x
            moveY = event.y
        }
        AppLog.debug("processTouchEvent touch point count:" + MotionEventCompat.getPointerCount(event) + ", bitmapOffsetDegreeTemp=" + bitmapOffsetDegree)
        AppLog.debug("processTouchEvent touch action:" + event.action + ", x=" + event.x + ", y=" + event.y + ", lastDownX=" + downX + ", lastDownY=" + downY)
    }

    fun restoreSnapshot() {
        // Puts back the values saved by init, setEdited(true) or parseDraftJson; after loading a
        // draft, this call is what makes the saved touch state live.
        bitmapScale = bitmapScaleSaved
        downX = downXSaved
        downY = downYSaved
        moveX = moveXSaved
        moveY = moveYSaved
        picOffsetX = picOffsetXSaved
        picOffsetY = picOffsetYSaved
        centerX = centerXSaved
        centerY = centerYSaved
    }

    override fun isEdited(): Boolean {
        return edited
    }

    override fun setEdited(edited: Boolean) {
        this.edited = edited
        // Only entering edit mode takes a snapshot. Setting false leaves both the live and the
        // saved values unchanged.
        if (edited) {
            bitmapScaleSaved = bitmapScale
            downXSaved = downX
            downYSaved = downY
            moveXSaved = moveX
            moveYSaved = moveY
            movingSaved = moving
            picOffsetXSaved = picOffsetX
            picOffsetYSaved = picOffsetY
            centerXSaved = centerX
            centerYSaved = centerY
        }
    }

    override fun generateLeftTopPoint(width: Int, height: Int): FloatArray {
        // Mirroring by -1 puts the mapped top-right point at the visual left. So while mirrored,
        // the left-top handle uses dstPs[4..5], the right-top handle uses dstPs[0..1] and the
        // right-bottom handle uses dstPs[12..13].
        if (mirrorSign == -1) {
            return generateTouchPoint(dstPs[4], dstPs[5], width, height)
        }
        return super.generateLeftTopPoint(width, height)
    }

    override fun generateRightTopPoint(width: Int, height: Int): FloatArray {
        if (mirrorSign == -1) {
            return generateTouchPoint(dstPs[0], dstPs[1], width, height)
        }
        return super.generateRightTopPoint(width, height)
    }

    override fun generateRightBottomPoint(width: Int, height: Int): FloatArray {
        if (mirrorSign == -1) {
            return generateTouchPoint(dstPs[12], dstPs[13], width, height)
        }
        return super.generateRightBottomPoint(width, height)
    }

    override fun release() {
    }

    /**
     * Writes one flat object whose keys parseDraftJson reads back. image and item are nested as
     * JSON strings, and image is left out when null. Live touch values are written and later read
     * into the snapshot fields. An IOException is caught here and not rethrown.
     */
    override fun toDraftJson(out: JsonWriter) {
        try {
            out.beginObject()
            out.name("class").value("CustomGridItem")
            out.name("imgPath").value(getImgPath())
            out.name("setOffsetX").value(getOffsetX() as Number)
            out.name("setOffsetY").value(getOffsetY() as Number)
            out.name("mirrorH").value(mirrorSign as Number)
            out.name("setOffsetDegree").value(getOffsetDegree() as Number)
            out.name("setScale").value(getScale() as Number)
            out.name("initWidth").value(getInitWidth() as Number)
            out.name("initHeight").value(getInitHeight() as Number)
            out.name("layoutWidth").value(getLayoutWidth() as Number)
            out.name("layoutHeight").value(getLayoutHeight() as Number)
            if (image != null) {
                out.name("image").value(image!!.toJson())
            }
            out.name("baseScale").value(getBaseScale() as Number)
            out.name("bBorder").value(borderMode)
            out.name("shadowInsetBorder").value(shadowInsetBorder as Number)
            out.name("shadowInsetNormal").value(shadowInsetNormal as Number)
            out.name("screen_width").value(screenWidth as Number)
            out.name("screen_height").value(screenHeight as Number)
            out.name("svgPath").value(svgPath)
            out.name("bitmapScale").value(bitmapScale as Number)
            out.name("lastDownX").value(downX as Number)
            out.name("lastDownY").value(downY as Number)
            out.name("moveX").value(moveX as Number)
            out.name("moveY").value(moveY as Number)
            out.name("moving").value(moving)
            out.name("currentPicOffsetX").value(picOffsetX as Number)
            out.name("currentPicOffsetY").value(picOffsetY as Number)
            out.name("lastCenterX").value(centerX as Number)
            out.name("lastCenterY").value(centerY as Number)
            out.name("bitmapOffsetDegreeTemp").value(bitmapOffsetDegree as Number)
            out.name("blurBitmapScale").value(blurBitmapScale as Number)
            out.name("blurPicOffsetX").value(blurOffsetX as Number)
            out.name("blurPicOffsetY").value(blurOffsetY as Number)
            out.name("maskIndex").value(maskIndex as Number)
            // itemData is serialised with a default Gson instance, matching the default Gson that
            // parseDraftJson uses to read it.
            val gson = Gson()
            out.name("item").value(gson.toJson(itemData))
            out.endObject()
        } catch (e: IOException) {
        }
    }

    fun parseDraftJson(obj: JsonObject): CustomGridItem {
        // Keys can come in any order and unknown keys are skipped. A value of the wrong JSON type
        // makes Gson's accessor throw instead of skipping the key.
        setFromDraft(true)
        for (key in obj.keySet()) {
            val ele: JsonElement = obj.get(key)
            if (key == null) {
                continue
            }
            // touch state goes into the snapshot fields, restored later by restoreSnapshot()
            when (key) {
                "svgPath" -> svgPath = ele.asString
                "baseScale" -> setBaseScale(ele.asFloat)
                "shadowInsetBorder" -> shadowInsetBorder = ele.asFloat
                "lastCenterX" -> centerXSaved = ele.asFloat
                "lastCenterY" -> centerYSaved = ele.asFloat
                "setOffsetDegree" -> setOffsetDegree(ele.asFloat)
                "shadowInsetNormal" -> shadowInsetNormal = ele.asFloat
                "screen_width" -> screenWidth = ele.asFloat
                "bBorder" -> borderMode = ele.asBoolean
                "moving" -> moving = ele.asBoolean
                "blurBitmapScale" -> blurBitmapScale = ele.asFloat
                "initWidth" -> setInitWidth(ele.asInt)
                "maskIndex" -> maskIndex = ele.asInt
                "initHeight" -> setInitHeight(ele.asInt)
                "item" -> {
                    val gson = Gson()
                    // Replaces itemData with a new GridShape built from the nested string, so any
                    // shape shared with a copy is no longer the same object.
                    itemData = gson.fromJson(ele.asString, GridShape::class.java)
                }
                "image" -> image = EditImage.fromJson(ele.asString)
                "moveX" -> moveXSaved = ele.asFloat
                "moveY" -> moveYSaved = ele.asFloat
                "currentPicOffsetX" -> picOffsetXSaved = ele.asFloat
                "currentPicOffsetY" -> picOffsetYSaved = ele.asFloat
                "mirrorH" -> mirrorSign = ele.asInt
                "blurPicOffsetX" -> blurOffsetX = ele.asFloat
                "blurPicOffsetY" -> blurOffsetY = ele.asFloat
                "screen_height" -> screenHeight = ele.asFloat
                "setScale" -> setScale(ele.asFloat)
                "setOffsetX" -> setOffsetX(ele.asFloat)
                "setOffsetY" -> setOffsetY(ele.asFloat)
                "layoutHeight" -> setLayoutHeight(ele.asInt)
                "bitmapScale" -> bitmapScaleSaved = ele.asFloat
                "imgPath" -> setImgPath(ele.asString)
                "bitmapOffsetDegreeTemp" -> bitmapOffsetDegree = ele.asFloat
                "lastDownX" -> downXSaved = ele.asFloat
                "lastDownY" -> downYSaved = ele.asFloat
                "layoutWidth" -> setLayoutWidth(ele.asInt)
                else -> {}
            }
        }
        // Returns the receiver filled in place, which draftFromJson passes on to its caller.
        return this
    }
}
