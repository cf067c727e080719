/*
 * A custom FrameLayout that draws a watermark badge: a social icon beside a line of text styled
 * from a TemplateItem, on an optional rounded background of solid color, pattern or custom image,
 * with a transparent border. setTextItem stores the template and clears the cached state. The next
 * onDraw runs refreshTextItem once to build or update the TextItem, and every onDraw then rebuilds
 * the badge through renderWatermarkBitmap. renderWatermarkBitmap copies background settings from
 * the text attributes into the m* fields; loadBackground reads them, fills mBgPattern, then writes
 * mBg through stretchPatternBackground or fillShaderBackground. The result is drawn scaled to the
 * view's height.
 */
package com.bravonex.app.watermark.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.util.AttributeSet
import android.widget.FrameLayout

import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.baselib.util.ScreenUtils
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.FontManager
import com.bravonex.app.release.BitmapPool
import com.bravonex.app.release.gridtemplate.config.TemplateItem
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.isNull

import java.io.File

class WaterMarkSocialView : FrameLayout {

    /**
     * Holds the text layout that renderWatermarkBitmap draws; it is created from attribTemplate on
     * the first refresh.
     */
    var textItem: TextItem? = null
    var attribTemplate: TemplateItem? = null

    /**
     * Latest rendered badge; setTextItem recycles it.
     */
    private var itemBitmap: Bitmap? = null

    /**
     * False until refreshTextItem has run; setTextItem resets it so the next onDraw rebuilds the
     * text from the new template.
     */
    private var initialized = false

    private val paint = Paint()

    /**
     * Replaced with a fresh anti-aliased, filtering paint on every renderWatermarkBitmap call; the
     * stretch path also draws with it.
     */
    var mPaint: Paint? = null
    /**
     * Background bitmap at the badge's size, written by stretchPatternBackground or
     * fillShaderBackground.
     */
    var mBg: Bitmap? = null
    /**
     * Overwritten from the text attributes on each render: 1 selects a pattern or image
     * background, 2 selects no background, and any other value is used as the paint color.
     */
    var mBgColor: Int? = 2

    /**
     * This and mBgPattenIndex1 select the built-in pattern through PatternRegistry.getPatternItem.
     */
    var mBgPattenIndex0: Int? = 2

    var mBgPattenIndex1: Int? = 1

    /**
     * 3 together with a non-null mBgCustomPath selects a custom image file instead of a built-in
     * pattern.
     */
    var mBgType: Int? = 2

    var mBgCustomPath: String? = null

    /**
     * Zoom applied to tiled patterns; textScale 0.6 gives 1.0.
     */
    var mPattenScale: Float = 0.0f

    /**
     * True stretches the background over the whole badge; false tiles it.
     */
    var mIsBgFullFrame: Boolean = false

    /**
     * For a tiled custom image, 1 decodes the file at full size; other values scale it to the
     * badge size first.
     */
    var mBgRepeat: Int = 0

    /**
     * Source pattern bitmap; it is also passed back to decodeResourceReusing as the bitmap to
     * reuse.
     */
    protected var mBgPattern: Bitmap? = null

    private val drawFilter = PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Drawable resource used for the icon on the left of the badge.
     */
    var socialId = R.drawable.ic_instagram_256

    var textContent = ""

    var itemWidth = 0
    /**
     * Height passed to newTextItem as the TextItem's view size; refreshTextItem replaces it with
     * the view height.
     */
    var itemHeight = dpToPx(55)

    /**
     * Setting the ratio recomputes itemWidth, e.g. 0.5 on a 1080 px wide screen gives 540;
     * refreshTextItem later overrides it with the full screen width.
     */
    var widthRatio: Float = 1f
        set(value) {
            field = value
            itemWidth = (ScreenUtils.getScreenWidth(context) * field).toInt()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
        itemWidth = (ScreenUtils.getScreenWidth(context) * widthRatio).toInt()

        paint.apply {
            isAntiAlias = true
            color = Color.RED
        }
    }

    /**
     * Re-renders the badge on every draw and scales it to the canvas height while keeping its
     * aspect ratio, e.g. a 400x100 badge on a 50 px high canvas gets scale 0.5 and is drawn 200x50
     * at the top-left corner.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!initialized) {
            refreshTextItem()
        }

        textItem?.let {
            itemBitmap = renderWatermarkBitmap(it)

            var itemBitmap = itemBitmap!!

            val scale = canvas.height * 1f / itemBitmap.height
            val rectWidth = itemBitmap.width * scale
            val rectHeight = itemBitmap.height * scale

            itemBitmap?.let {
                canvas.drawBitmap(it, Rect(0, 0, itemBitmap.width, itemBitmap.height),
                        Rect(0, 0,
                                rectWidth.toInt(), rectHeight.toInt()),
                        paint)
            }
        }
    }

    private fun refreshTextItem() {
        // Both dimensions come from the laid-out view, but the width is then replaced by the
        // screen width.
        itemWidth = width
        itemHeight = height
        itemWidth = (ScreenUtils.getScreenWidth(context)).toInt()
        // With no template the text is empty and the branches below skip creation and attribute
        // updates.
        val text = attribTemplate?.text ?: ""
        // Without a template no text item is created yet, and nothing is drawn.
        if (textItem.isNull() && attribTemplate != null) {
            textItem = createTextItem(text, attribTemplate!!)
        }
        // Attributes, font and spacing are applied again even when the TextItem already exists, so
        // a new template restyles the existing item.
        attribTemplate?.let {
            textItem?.setText(text)
            textItem?.applyAttrib(context, it.attrib, false, false, true)
            loadTypeface(it)?.let { typeface ->
                textItem?.setFont(typeface, true, it.attrib.fontName)
            }
            textItem?.setLetterSpacing(0f, false)
            textItem?.setLineSpacing(1f, false)

            textItem?.calculateSize()

        }
        textItem?.updateLayout()
        // Set even when no template exists, so nothing is drawn until setTextItem is called again.
        initialized = true
    }

    private fun createTextItem(text: String, templateItem: TemplateItem,
                               forSameSize: Boolean = true): TextItem {
        var text = text
        // Newlines are removed so the watermark text lays out as a single line.
        text = text.replace("\n", "")
        var textItem = newTextItem(context, text, itemWidth, itemHeight, forSameSize)
        textItem.applyAttrib(context, templateItem.attrib, false, false, true)
        textItem.updateLayout()
        return textItem
    }

    /**
     * Takes a template rather than a TextItem; it does not invalidate the view, so the new
     * template shows on the next redraw.
     */
    fun setTextItem(textItem: TemplateItem) {
        this.attribTemplate = textItem
        itemBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        itemBitmap = null
        initialized = false
    }

    /**
     * Builds a TextItem at the origin with the given view size. Only when forSameSize is true is
     * contentWidth measured before it is copied to originWidth.
     */
    private fun newTextItem(context: Context, text: String, width: Int, height: Int,
                            forSameSize: Boolean): TextItem {
        var textItem = TextItem(context, text)
        textItem.setOffsetX(0f)
        textItem.setOffsetY(0f)
        textItem.setViewSize(width, height)

        if (forSameSize) {
            textItem.calculateSize()
        }

        textItem.originWidth = textItem.contentWidth
        return textItem
    }

    /**
     * Loads the template's font, from its file or else by its name.
     */
    private fun loadTypeface(templateItem: TemplateItem): Typeface? {
        var typeface: Typeface? = null
        // A downloaded font file takes precedence over the font name; when both are empty null is
        // returned, and refreshTextItem leaves the current font unchanged.
        if (templateItem.fontDownloadPath.isNotEmpty()) {
            typeface = FontManager.loadTypeface(File(templateItem.fontDownloadPath))
        } else if (templateItem.attrib.fontName.isNotEmpty()) {
            typeface =
                    FontManager.getTypeface(templateItem.attrib.fontName)
        }

        return typeface
    }

    /**
     * Allocates a bitmap exactly the size of the text content and returns whatever drawTo produces
     * on it.
     */
    private fun renderItemBitmap(item: TextItem): Bitmap {
        val width = item.contentWidth.toInt()
        val height = item.contentHeight.toInt()
        val bitmap = BitmapPool.getInstance().createBitmap(
                width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        return item.drawTo(canvas, false)
    }

    /**
     * Draws the social icon and the text on a rounded background, with a 30px border around it.
     */
    private fun renderWatermarkBitmap(item: TextItem): Bitmap {
        val textBitmap = renderItemBitmap(item)
        val bgAppContext = TheApplication.getAppContext()
        var imageSrc = BitmapFactory.decodeResource(bgAppContext.resources, socialId)
        // The icon is cropped and scaled to a square as tall as the text bitmap, and the decoded
        // source is recycled.
        imageSrc = ThumbnailUtils.extractThumbnail(imageSrc, textBitmap.height, textBitmap.height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        val margin1 = DensityUtils.dip2px(context, 12f)
        var margin2 = DensityUtils.dip2px(context, 15f)
        // With density 3, margin1 is 36 px and margin2 45 px; an icon of 100x100 and text of
        // 300x100 give a width of 36+100+36+300+45 = 517 and a height of 145.
        var resultBitmapW = margin1 + imageSrc.width + margin1 + textBitmap.width + margin2
        var resultBitmapH = Math.max(imageSrc.height, textBitmap.height) + margin2

        val newBitmap = BitmapPool.getInstance().createBitmap(resultBitmapW, resultBitmapH,
                Bitmap.Config.ARGB_8888)
        var finalCanvas = Canvas(newBitmap)
        mPaint = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            isAntiAlias = true
            isFilterBitmap = true
        }
        val attrib = item.textAttrib
        var mRadius = attrib.cornerRadiusPercent
        mBgColor = attrib.layoutType
        mBgType = attrib.typeId
        mBgCustomPath = attrib.imagePath
        mBgPattenIndex0 = attrib.styleId
        mBgPattenIndex1 = attrib.sizeRatio.toInt()
        mIsBgFullFrame = attrib.fromFileFlag != 0
        mBgRepeat = attrib.sourceType
        // Tiled patterns are zoomed in proportion to the text scale.
        mPattenScale = item.textScale / 0.6f

        if (mBgColor != null && mBgColor == 1) {
            loadBackground(true, resultBitmapW * 1f,
                    resultBitmapH * 1f)
            var bgMat = Path()
            mBg?.let {
                // Half the shorter side, scaled by the percentage: min(517,145)/2 = 72 by integer
                // division, and at 50 percent the radius is 36.
                var radius = (Math.min(resultBitmapW, resultBitmapH) / 2) * mRadius / 100f
                bgMat.addRoundRect(RectF(0f, 0f, resultBitmapW.toFloat(), resultBitmapH * 1f),
                        radius, radius, Path.Direction.CCW)
                // The clip rounds the corners of both the rectangle and the background bitmap
                // drawn next.
                finalCanvas.clipPath(bgMat)
                finalCanvas.drawRect(0f, 0f, resultBitmapW.toFloat(), resultBitmapH.toFloat(),
                        mPaint ?: Paint())
                finalCanvas.drawBitmap(it, 0f, 0f, mPaint)
            }
        } else {
            // Value 2 falls through here with no background, leaving the badge transparent behind
            // the icon and text.
            if (mBgColor == null || mBgColor != 2) {
                mPaint?.color = mBgColor!!
                var bgMat = Path()
                var radius = (Math.min(resultBitmapW, resultBitmapH) / 2) * mRadius / 100f
                bgMat.addRoundRect(RectF(0f, 0f, resultBitmapW * 1f, resultBitmapH * 1f), radius,
                        radius, Path.Direction.CCW)
                finalCanvas.clipPath(bgMat)

                finalCanvas.drawRect(0f, 0f, resultBitmapW.toFloat(), resultBitmapH.toFloat(),
                        mPaint ?: Paint())
            }
        }
        // Half of margin2 becomes the top offset for the icon and the text, e.g. 22 px for 45.
        margin2 /= 2
        // The icon and the text are both shifted an extra 10 px to the right.
        finalCanvas.drawBitmap(imageSrc, 0f + margin2 + 10, 0f + margin2, mPaint)
        finalCanvas.drawBitmap(textBitmap, 0f + margin2 + imageSrc.width + margin1 + 10,
                0f + margin2, mPaint)

        // 60 px is added to each dimension, and the badge is drawn 30 px in from the top-left,
        // leaving a 30 px transparent border on every side.
        var finalNewBitmap = BitmapPool.getInstance().createBitmap(newBitmap.width + 60,
                newBitmap.height + 60, Bitmap.Config.ARGB_8888)
        var paddedCanvas = Canvas(finalNewBitmap)

        var paddingOffset = 60 * 1.0f / 2
        paddedCanvas.drawBitmap(newBitmap, paddingOffset, paddingOffset, Paint())

        return finalNewBitmap
    }

    /**
     * Acts only when mBgColor is 1 and the size is positive; it leaves the result in mBg, or
     * leaves mBg unchanged on an early return.
     */
    fun loadBackground(isCurrent: Boolean, width: Float, height: Float) {
        if (mBgColor == null) {
            return
        }
        if (mBgColor == 1) {
            if (width <= 0 || height <= 0) {
                return
            }
            // 不是自定义图片时，加载内置图案
            if (mBgType == null || mBgType != 3 || mBgCustomPath == null) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = false
                try {
                    // The previous mBgPattern is offered for reuse when the resource is decoded.
                    mBgPattern = BitmapPool.getInstance()
                            .decodeResourceReusing(context, PatternRegistry.getPatternItem(mBgPattenIndex0!!,
                                    mBgPattenIndex1!!).patternResId, options, mBgPattern)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                    mBgPattenIndex0 = 2//index out of range, reset it
                    mBgPattenIndex1 = 0
                    mBgPattern = BitmapPool.getInstance()
                            .decodeResourceReusing(context, PatternRegistry.getPatternItem(mBgPattenIndex0!!,
                                    mBgPattenIndex1!!).patternResId, options, mBgPattern)
                }
            } else {
                if (mBgCustomPath == "") {
                    return
                }
                if (mIsBgFullFrame) {//全屏背景不平铺，图片只拉伸到适合的尺寸
                    val bitmapOp = BitmapFactory.Options()
                    bitmapOp.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(mBgCustomPath, bitmapOp)
                    // The sample size is the smaller whole-number ratio, at least 1, e.g. a
                    // 2000x1000 image for a 500x145 badge gives 4 and 6, so it decodes at 500x250
                    // before being cropped to 500x145.
                    val widthFactor = (bitmapOp.outWidth / width).toInt()
                    val heightFactor = (bitmapOp.outHeight / height).toInt()

                    var factor = if (widthFactor > heightFactor) heightFactor else widthFactor
                    if (factor < 1) {
                        factor = 1
                    }

                    bitmapOp.inSampleSize = factor
                    bitmapOp.inJustDecodeBounds = false
                    val srcBitmap = BitmapFactory.decodeFile(mBgCustomPath, bitmapOp)
                    mBgPattern = ThumbnailUtils.extractThumbnail(srcBitmap, width.toInt(),
                            height.toInt())
                } else {
                    if (mBgRepeat == 1) {
                        mBgPattern = BitmapFactory.decodeFile(mBgCustomPath)
                        if (mBgPattern == null) {
                            return
                        }
                    } else {
                        val bitmapOp = BitmapFactory.Options()
                        bitmapOp.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(mBgCustomPath, bitmapOp)

                        val widthFactor = (bitmapOp.outWidth / width).toInt()
                        val heightFactor = (bitmapOp.outHeight / height).toInt()

                        var factor = if (widthFactor > heightFactor) heightFactor else widthFactor
                        if (factor < 1) {
                            factor = 1
                        }

                        bitmapOp.inSampleSize = factor
                        bitmapOp.inJustDecodeBounds = false
                        val srcBitmap =
                                BitmapFactory.decodeFile(mBgCustomPath, bitmapOp)
                        // The ratios are taken from the sampled decode so that the scaled bitmap
                        // matches the target size.
                        val scalex = width * 1.0f / bitmapOp.outWidth
                        val scaley = height * 1.0f / bitmapOp.outHeight
                        mBgPattern = BitmapPool.getInstance().scaleBitmap(srcBitmap, scalex, scaley)
                    }
                }
            }

            // Only tiled backgrounds are zoomed; stretched ones already have the badge's size.
            if (!mIsBgFullFrame && mBgPattern != null) {
                mBgPattern = BitmapPool.getInstance().zoomBitmap(mBgPattern!!, mPattenScale)
            }
            if (mBgPattern == null) return
            if (mIsBgFullFrame) {
                stretchPatternBackground(width.toInt(), height.toInt(), isCurrent)
            } else {
                fillShaderBackground(width.toInt(), height.toInt(), isCurrent)
            }
        }
    }

    /**
     * 将底图拉伸到整个背景
     *
     * @param width
     * @param height
     * @param isCurrent 为 true 时，背景位图创建失败会抛出 OutOfMemoryError
     */
    @Throws(OutOfMemoryError::class)
    fun stretchPatternBackground(width: Int, height: Int, isCurrent: Boolean) {
        // An allocation failure is caught here so that isCurrent can decide below whether to
        // rethrow or skip the background.
        try {
            mBg = BitmapPool.getInstance().createBitmap(width, height,
                    AppConfig.BITMAP_CONFIG)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            mBg = null
        }
        if (mBg == null) {
            // renderWatermarkBitmap always passes true, so a failed allocation propagates out of
            // onDraw.
            if (isCurrent) {
                throw OutOfMemoryError("mBg==null  throw oom")
            } else {
                return
            }
        }
        val canvas = Canvas(mBg!!)
        canvas.drawFilter = drawFilter
        // Maps the whole pattern onto the whole background, stretching it in both directions
        // independently.
        val srcRect = Rect(0, 0, mBgPattern!!.width - 1, mBgPattern!!.height - 1)
        val dstRect = Rect(0, 0, width - 1, height - 1)
        canvas.drawBitmap(mBgPattern!!, srcRect, dstRect, mPaint)
        canvas.save()
    }

    /**
     * Same allocation and failure rules as stretchPatternBackground, but the pattern is repeated
     * from the top-left corner across the bitmap instead of stretched.
     */
    @Throws(OutOfMemoryError::class)
    fun fillShaderBackground(width: Int, height: Int, isCurrent: Boolean) {
        try {
            mBg = BitmapPool.getInstance().createBitmap(width, height,
                    AppConfig.BITMAP_CONFIG)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            mBg = null
        }
        if (mBg == null) {
            if (isCurrent) {
                throw OutOfMemoryError("mBg==null  throw oom")
            } else {
                return
            }
        }
        val canvas = Canvas(mBg!!)
        canvas.drawFilter = drawFilter
        val shaderPaint = Paint()
        if (mBgPattern != null) {
            // REPEAT on both axes tiles the pattern at its zoomed size until drawPaint covers the
            // whole canvas.
            shaderPaint.shader = BitmapShader(mBgPattern!!, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT)
            canvas.drawPaint(shaderPaint)
        }
    }

}
