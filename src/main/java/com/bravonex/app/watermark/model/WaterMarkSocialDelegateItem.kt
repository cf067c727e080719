/*
 * Builds a social-style watermark bitmap: a square icon thumbnail beside a block of text, over an
 * optional background, framed by a transparent margin. createWatermark passes customText to
 * buildWatermarkBitmap. That method takes a rendered text bitmap from the delegate
 * EditableTextItem when it is a TextItem, and otherwise measures the text with a bold TextPaint.
 * It then copies the delegate's text attributes into the layout fields, and layoutType 1 runs
 * loadSourceBitmap, which fills bgSourceBitmap and then bgBitmap through drawBackground or
 * drawTiledBackground. iconBitmap and thumbBitmap persist between builds, and thumbBitmap is
 * dropped whenever the icon is decoded again.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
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
import android.text.TextPaint
import android.text.TextUtils
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.BitmapPool
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.watermark.WatermarkBitmap
import com.bravonex.app.watermark.contract.WaterMarkContract
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.common.TheApplication

open class WaterMarkSocialDelegateItem(context: Context, interTextItem: EditableTextItem) : WatermarkItem(context) {

    /**
     * Decoded from iconResId in buildWatermarkBitmap when it is null or recycled. Extracting the
     * thumbnail with OPTIONS_RECYCLE_INPUT usually recycles it, so the next build decodes it
     * again.
     */
    var iconBitmap: Bitmap? = null

    /**
     * Square thumbnail of the icon whose side equals the text height. It is cached across builds
     * and recycled and cleared whenever the icon is reloaded.
     */
    var thumbBitmap: Bitmap? = null

    /**
     * Base face for the bold paint in createTextPaintInfo; when null, the bold default typeface is
     * used.
     */
    var typeface: Typeface? = null
    
    var textStyle: WaterMarkContract? = null

    /**
     * Set from the attribute's fromFileFlag. When true, the background is one scaled image rather
     * than a tile, and no font-size scaling is applied.
     */
    var fromFile = false
    /**
     * For a non-file image path, 1 decodes the file at full size; any other value decodes it
     * subsampled and scaled.
     */
    var sourceType = 0

    /**
     * Decoded image or pattern kept before it is drawn into bgBitmap. It is also passed as the
     * reuse bitmap when a pattern resource is decoded.
     */
    private var bgSourceBitmap: Bitmap? = null

    /**
     * Background sized to the watermark body; buildWatermarkBitmap draws it under the icon and
     * text when layoutType is 1.
     */
    var bgBitmap: Bitmap? = null

    // A JVM name of its own: BaseItem's getPaint is another value (the item paint).
    @get:JvmName("getBgPaint") @set:JvmName("setBgPaint")
    var paint: Paint? = null

    private val delegateTextItem = interTextItem

    var customText = ""

    var iconResId = R.drawable.ic_instagram_256

    /**
     * Opaque white in ARGB form.
     */
    var textColor = 0xFFFFFFFF.toInt()

    /**
     * The delegate's shadow settings are honoured only when its shadowType equals this value.
     */
    private val noShadowType: Int = -21


    /**
     * Installed on the background canvases so that scaled and tiled bitmaps are filtered and
     * anti-aliased.
     */
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Copied from the text attributes on each build: 1 draws an image or pattern background, 2
     * draws none, and any other value is used directly as an ARGB fill color.
     */
    var layoutType: Int? = 2
    var styleId: Int? = 2
    var sizeRatio: Int? = 1
    /**
     * A value of 3 together with a non-null imagePath loads the background from that file; any
     * other case loads the pattern chosen by styleId and sizeRatio.
     */
    var typeId: Int? = 2
    var imagePath: String? = null
    var scaledFontSize: Float = 0.toFloat()
    var tiled: Boolean = false

    /**
     * Describes the text to place: either a ready bitmap, or a paint that drawText uses with its
     * measured width, height and ascent.
     */
    class TextPaintInfo(var bitmap: Bitmap?,
                        val paint: Paint?,
                        var textWidth: Int,
                        var textHeight: Int,
                        val ascent: Int = 0,
                        val descent: Int = 0) {
        /**
         * Value equality over all six fields, so two infos are equal only if their bitmap and
         * paint also compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is TextPaintInfo) {
                return bitmap == other.bitmap
                        && paint == other.paint
                        && textWidth == other.textWidth
                        && textHeight == other.textHeight
                        && ascent == other.ascent
                        && descent == other.descent
            }
            return false
        }

        /**
         * Combines the same six fields as equals with the usual 31 multiplier, so equal infos hash
         * alike.
         */
        override fun hashCode(): Int {
            var result = bitmap?.hashCode() ?: 0
            result = 31 * result + (paint?.hashCode() ?: 0)
            result = 31 * result + textWidth
            result = 31 * result + textHeight
            result = 31 * result + ascent
            result = 31 * result + descent
            return result
        }

        override fun toString(): String {
            return "TextPaintInfo(bitmap=$bitmap, paint=$paint, textNameWidth=$textWidth" +
                    ", textNameHeight=$textHeight, ascent=$ascent, descent=$descent)"
        }
    }

    /**
     * Measures text drawn at a fixed 128 px in bold. Width comes from measureText and height is
     * descent minus ascent; for example, ascent -119 and descent 31 give a height of 150. No
     * bitmap is produced, so the caller draws the text with the returned paint.
     */
    protected fun createTextPaintInfo(customizeStr: String): TextPaintInfo {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.color = textColor
        paint.alpha = 255
        paint.textSize = 128f

        typeface?.let {
            paint.typeface = Typeface.create(it, Typeface.BOLD)
        } ?: run {
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Every branch below calls setShadowLayer again, so this default never survives to the
        // result.
        paint.setShadowLayer(2f, 0f, 1f, 0x4d000000)

        paint.textAlign = Paint.Align.LEFT
        val fontMetrics = paint.fontMetrics
        val textNameAscent = fontMetrics.ascent.toInt()
        val textNameHeight = fontMetrics.descent.toInt() - textNameAscent

        val bounds = Rect()
        paint.getTextBounds(customizeStr, 0, customizeStr.length, bounds)
        var bw = paint.measureText(customizeStr).toInt()

        //set shadow
        if (delegateTextItem.shadowType == noShadowType) {
            if (delegateTextItem.isShadowVisible) {
                paint.setShadowLayer(delegateTextItem.shadowRadius, delegateTextItem.shadowOffset,
                        delegateTextItem.shadowOffset, delegateTextItem.shadowColor)
            } else {
                paint.setShadowLayer(0.0F, delegateTextItem.shadowOffset,
                        delegateTextItem.shadowOffset, delegateTextItem.shadowColor)
            }

        } else {
            paint.setShadowLayer(0.0F, delegateTextItem.shadowOffset,
                    delegateTextItem.shadowOffset, delegateTextItem.shadowColor)
        }

        return TextPaintInfo(null, paint, bw, textNameHeight)
    }

    /**
     * Only a TextItem delegate can render. It draws into a pooled canvas at 40% of the delegate's
     * size and reports the larger of that size and the returned text bitmap. For example, a
     * 500x200 delegate gives a 200x80 canvas, and a 150x90 text bitmap then reports 200x90. Any
     * other delegate yields an empty info with no bitmap.
     */
    protected fun getTextDrawBitmapInfo(useHwDrawCanvas: Boolean = false): TextPaintInfo {
        if (delegateTextItem is TextItem) {
            val watermarkTextItem = delegateTextItem as TextItem
            val bw = delegateTextItem.width * 0.4f
            val bh = delegateTextItem.height * 0.4f
            val bmp = BitmapPool.getInstance().obtain(bw.toInt(), bh.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp!!)
            val textBitmap = watermarkTextItem.drawTo(canvas, useHwDrawCanvas)
            var textNameWidth = Math.max(bw.toInt(), textBitmap!!.width)
            var textNameHeight = Math.max(bh.toInt(), textBitmap.height)
            return TextPaintInfo(bitmap = textBitmap, paint = null, textWidth = textNameWidth, textHeight = textNameHeight)
        }
        return TextPaintInfo(null, null, 0, 0)
    }

    /**
     * The delegate is duplicated so the copy renders text of its own. The listener is deep-copied
     * by a Gson JSON round trip, and the original onChanged callback is then set on the copy.
     */
    override fun copyItem(context: Context): WatermarkItem {
        val newItem = WaterMarkSocialDelegateItem(context, delegateTextItem.duplicate(context) as EditableTextItem)
        copyTo(context, newItem)
        newItem.customText = customText
        newItem.iconResId = iconResId
        newItem.listener = (listener?.let { l -> Gson().let { it.fromJson(it.toJson(l), WatermarkAttrib::class.java) } })
        listener?.onChanged?.let { c -> newItem.listener?.onChanged = c }
        return newItem
    }

    /**
     * Returns null when the icon or thumbnail cannot be produced. It returns the icon itself when
     * there is no usable text size, and an immutable copy of the thumbnail for empty text.
     * Otherwise it returns a new pooled bitmap with padding / 2 of transparent margin on each
     * side.
     */
    fun buildWatermarkBitmap(realContent: String): Bitmap? {
        val textCacheInfo = this.getTextDrawBitmapInfo()
        val textNameInfo = createTextPaintInfo(realContent)

        var textPaintInfo: TextPaintInfo? = null
        // A rendered text bitmap wins; the measured paint info is used only when the delegate
        // produced none.
        textCacheInfo.bitmap?.let {
            textPaintInfo = textCacheInfo
        } ?: let {
            textPaintInfo = textNameInfo
        }

        if (iconBitmap == null || iconBitmap?.isRecycled == true) {
            iconBitmap = BitmapFactory.decodeResource(TheApplication.getAppContext().resources, iconResId)
            try {
                thumbBitmap?.recycle()
            } catch (e: Exception) {
            }

            thumbBitmap = null
        }
        if (iconBitmap == null) {
            return null
        }

        // Elvis binds tighter than the comparison, so a missing info or a width or height of 0 or
        // less returns the bare icon.
        if (textPaintInfo == null || textPaintInfo?.textWidth ?: 0 <= 0 || textPaintInfo?.textHeight ?: 0 <= 0) {
            return iconBitmap
        }

        if (thumbBitmap == null || thumbBitmap?.isRecycled == true) {
            thumbBitmap = ThumbnailUtils.extractThumbnail(iconBitmap, textPaintInfo!!.textHeight,
                textPaintInfo!!.textHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        }

        if (thumbBitmap == null) {
            return null
        }

        val thumb = thumbBitmap

        // The copy keeps the cached thumbnail out of the caller's hands.
        if (TextUtils.isEmpty(realContent)) {
            return thumb?.copy(thumb.config, false)
        }

        // x is the gap on each side of the text; y is the outer margin, and half of it offsets the
        // icon and text from the top and left.
        val x  = DensityUtils.dp2px(context, 12F)
        val y = DensityUtils.dp2px(context, 15F)

        // At density 3, x is 36 and y is 45, so a 150 px thumbnail and 400 px of text give 150 +
        // 36 + 400 + 36 + 45 = 667.
        val bgWidth = thumbBitmap!!.width + x + textPaintInfo!!.textWidth + x + y
        // Without a text bitmap, as when the text came from createTextPaintInfo, the measured
        // text height is used and the drawText fallback below draws the text.
        val bgHeight = y + Math.max(thumbBitmap!!.height, textPaintInfo!!.bitmap?.height ?: textPaintInfo!!.textHeight)
        val bg = BitmapPool.getInstance().obtain(bgWidth, bgHeight, Bitmap.Config.ARGB_8888)!!


        val canvas = Canvas(bg)

        // A fresh paint on every build; it is kept in the field so that drawBackground reuses it.
        paint = Paint()
        paint?.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        paint?.isAntiAlias = true
        paint?.isFilterBitmap = true

        // The fields set here drive loadSourceBitmap, so they must be assigned before the
        // background branch below.
        val value = delegateTextItem.getTextAttrib()

        val cornerPercent = value.cornerRadiusPercent
        this.layoutType = value.layoutType
        this.typeId = value.typeId
        this.imagePath = value.imagePath
        this.styleId = value.styleId
        this.sizeRatio = value.sizeRatio.toInt()
        this.fromFile = value.fromFileFlag != 0
        this.sourceType = value.sourceType
        if (delegateTextItem is TextItem) {
            // scaledFontSize is the font size relative to FIT_UNIT. For example, a font size of 0.6
            // gives 1.0 and 1.2 gives 2.0.
            this.scaledFontSize = (delegateTextItem as TextItem).getFontSize() / FIT_UNIT
        }
        // Layout 2 leaves the body transparent. Any value other than 1 or 2 fills a rounded
        // rectangle in that color.
        if (this.layoutType != 1) {
            if (this.layoutType != 2) {
                this.paint?.setColor(this.layoutType!!)

                val path = Path()
                // The radius is a percentage of half the shorter side. For a 667x195 body at 50%,
                // 195 / 2 is 97 in integer division, and 97 * 50 / 100 gives 48.5.
                val radius = (Math.min(bgWidth, bgHeight) / 2).toFloat() * cornerPercent / 100.0f
                path.addRoundRect(RectF(0.0f, 0.0f, bgWidth.toFloat(), bgHeight.toFloat()), radius, radius, Path.Direction.CCW)
                // The clip stays on this canvas, so the icon and text drawn later are cut to the
                // same rounded shape.
                canvas.clipPath(path)
                canvas.drawRect(0.0f, 0.0f, bgWidth.toFloat(), bgHeight.toFloat(),
                        this.paint ?: Paint())
            }
        } else {
            // The background is loaded at the body size, so bgBitmap covers the whole canvas.
            loadSourceBitmap(true, bgWidth.toFloat(), bgHeight.toFloat())
            val bgBitmap = this.bgBitmap

            if (bgBitmap != null) {
                val path = Path()
                val radius = (Math.min(bgWidth, bgHeight) / 2).toFloat() * cornerPercent / 100.0f
                path.addRoundRect(RectF(0.0f, 0.0f, bgWidth.toFloat(), bgHeight.toFloat()), radius, radius, Path.Direction.CCW)
                canvas.clipPath(path)
                canvas.drawRect(0.0f, 0.0f, bgWidth.toFloat(), bgHeight.toFloat(),
                        this.paint ?: Paint())

                canvas.drawBitmap(bgBitmap, 0.0f, 0.0f, this.paint)
            }

        }

        // The icon sits y / 2 from the top and y / 2 + 10 from the left.
        canvas.drawBitmap(thumb!!, (y / 2).toFloat() + 10, (y / 2).toFloat(), paint)
        // A text bitmap is drawn at its top-left corner. The drawText fallback instead uses y / 2
        // minus the ascent as the baseline.
        textPaintInfo!!.bitmap?.let {
            canvas.drawBitmap(it,
                    (x + thumbBitmap!!.width + y / 2 + 10).toFloat(), (y / 2).toFloat(), paint)
        } ?: canvas.drawText(realContent, (x + thumbBitmap!!.width + y / 2).toFloat(),
                (y / 2 + -textPaintInfo!!.ascent).toFloat(), textPaintInfo?.paint ?: Paint())

        //add container bitmap
        var padding = padding

        // The container is padding pixels larger in each dimension; 667 wide becomes 727.
        val bitmap = BitmapPool.getInstance().obtain(bg.width + padding,
                bg.height + padding, Bitmap.Config.ARGB_8888)

        val canvas1 = Canvas(bitmap)
        canvas1.drawBitmap(bg, padding / 2.0f, padding / 2.0f, Paint())

        return bitmap
    }

    override fun getStrokeValue(): Float {
        return super.getStrokeValue()
    }

    /**
     * The view size, density and keepRatio are not used. The build result, even a null one, is
     * always wrapped in a new WatermarkBitmap.
     */
    override fun createWatermark(vieww: Float, viewh: Float, density: Float,
                                 keepRatio: Boolean): WatermarkBitmap? {
        val bitmap = this.buildWatermarkBitmap(customText)

        val watermarkBitmap = WatermarkBitmap()
        watermarkBitmap.setBitmap(bitmap)
        return watermarkBitmap
    }


    /**
     * Requires a non-null context; the result is a full copy made by copyItem.
     */
    fun toBaseItem(context: Context?): BaseItem? {
        return this.copyItem(context!!)
    }

    /**
     * Total transparent margin per dimension added around the body, split evenly on both sides.
     */
    val padding: Int = 60


    /**
     * Does nothing unless layoutType is 1 and both sizes are positive. It leaves bgBitmap
     * unchanged whenever decoding yields nothing.
     */
    fun loadSourceBitmap(thumbnail: Boolean, width: Float, height: Float) {
        if (this.layoutType != null && this.layoutType == 1) {
            if (width <= 0 || height <= 0) {
                return
            }

            if (typeId == 3 && imagePath != null) {
                // An empty path returns early, without falling back to a pattern.
                if (imagePath == "") {
                    return
                }
                if (fromFile) {
                    val opts = BitmapFactory.Options()
                    opts.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(imagePath, opts)
                    // The sample factor is the smaller of the two size ratios, so the decoded
                    // image stays about as large as the target on both sides. For a 4000x3000 file
                    // into 667x195, the ratios are 5 and 15, so the sample is 5; the decoder uses
                    // a power of two, here 4.
                    var sample = (opts.outWidth / width).toInt()
                    if (sample > opts.outHeight / height) {
                        sample = (opts.outHeight / height).toInt()
                    }
                    opts.inSampleSize = if (sample < 1) 1 else sample
                    opts.inJustDecodeBounds = false
                    val bitmap = BitmapFactory.decodeFile(imagePath, opts) ?: return
                    // Center-crops the subsampled image to exactly the target size.
                    bgSourceBitmap = ThumbnailUtils.extractThumbnail(bitmap, width.toInt(), height.toInt())
                    if (bgSourceBitmap == null) {
                        return
                    }
                } else {
                    if (sourceType == 1) {
                        bgSourceBitmap = BitmapFactory.decodeFile(imagePath)
                        if (bgSourceBitmap == null) {
                            return
                        }
                    } else {
                        val opts = BitmapFactory.Options()
                        opts.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(imagePath, opts)
                        var sample = (opts.outWidth / width).toInt()
                        if (sample > opts.outHeight / height) {
                            sample = (opts.outHeight / height).toInt()
                        }
                        opts.inSampleSize = if (sample < 1) 1 else sample
                        opts.inJustDecodeBounds = false
                        val bitmap = BitmapFactory.decodeFile(imagePath, opts) ?: return
                        // The factors are relative to the file's full size, which aims the result
                        // at the target width and height.
                        bgSourceBitmap = BitmapPool.getInstance().scale(bitmap, width / opts.outWidth, height / opts.outHeight)
                        if (bgSourceBitmap == null) {
                            return
                        }
                    }
                }
            } else {
                //load style
                val opts = BitmapFactory.Options()
                opts.inJustDecodeBounds = false
                try {
                    // An unknown style or ratio surfaces as ArrayIndexOutOfBoundsException from
                    // the registry lookup, which the catch below handles.
                    bgSourceBitmap = BitmapPool.getInstance().decodeResourceReusing(context, PatternRegistry.getPatternItem(styleId!!, sizeRatio!!).patternResId, opts, bgSourceBitmap)
                    if (bgSourceBitmap == null) {
                        return
                    }
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                    // fall back to the default pattern
                    styleId = 2
                    sizeRatio = 0
                    bgSourceBitmap = BitmapPool.getInstance().decodeResourceReusing(context, PatternRegistry.getPatternItem(styleId!!, sizeRatio!!).patternResId, opts, bgSourceBitmap)
                    if (bgSourceBitmap == null) {
                        return
                    }
                }
            }
            // Non-file sources grow with the font. A scaledFontSize of 2.0 doubles the source, so
            // the pattern tiles larger with larger text.
            if(!fromFile && bgSourceBitmap != null){
                bgSourceBitmap = BitmapPool.getInstance().scale(bgSourceBitmap,scaledFontSize)
            }
            if (bgSourceBitmap == null) {
                return
            }

            if (fromFile) {
                drawBackground(width.toInt(), height.toInt(), thumbnail)
            } else {
                drawTiledBackground(width.toInt(), height.toInt(), thumbnail)
            }

        }
    }

    /**
     * keepRatio here carries loadSourceBitmap's thumbnail flag, which buildWatermarkBitmap sets to
     * true. A failed allocation is then rethrown as OutOfMemoryError; otherwise bgBitmap stays
     * null.
     */
    @Throws(OutOfMemoryError::class)
    fun drawBackground(borderWidth: Int, borderHeight: Int, keepRatio: Boolean) {
        // draw the whole source bitmap scaled into the background
        try {
            bgBitmap = BitmapPool.getInstance().obtain(borderWidth, borderHeight, AppConfig.BITMAP_CONFIG)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            bgBitmap = null
        }

        if (bgBitmap == null) {
            if (keepRatio) {
                throw OutOfMemoryError("mBg==null  throw oom")
            }
            return
        }
        if (bgBitmap != null) {
            val canvas = Canvas(bgBitmap!!)
            canvas.drawFilter = drawFilter
            // Stretches the whole source over the whole target without keeping its aspect ratio.
            val src = Rect(0, 0, bgSourceBitmap!!.width - 1, bgSourceBitmap!!.height - 1)
            val dst = Rect(0, 0, borderWidth - 1, borderHeight - 1)
            bgSourceBitmap?.let {
                canvas.drawBitmap(it, src, dst, paint)
            }
            canvas.save()
        }
    }

    /**
     * Same allocation and OutOfMemoryError rules as drawBackground, but the source is repeated
     * from the top-left corner in both directions instead of stretched.
     */
    @Throws(OutOfMemoryError::class)
    fun drawTiledBackground(borderWidth: Int, borderHeight: Int, keepRatio: Boolean) {
        //  支持平铺模式
        try {
            bgBitmap = BitmapPool.getInstance().obtain(borderWidth, borderHeight, AppConfig.BITMAP_CONFIG)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            bgBitmap = null
        }

        if (bgBitmap == null) {
            if (keepRatio) {
                throw OutOfMemoryError("mBg==null  throw oom")
            }
            return
        }
        if (bgBitmap != null) {
            val canvas = Canvas(bgBitmap!!)
            canvas.drawFilter = drawFilter
            val paint1 = Paint()
            bgSourceBitmap?.let {
                val shader = BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                paint1.shader = shader
                canvas.drawPaint(paint1)
            }
        }
    }

    companion object {
        /**
         * Font size that maps to a scale of 1 in scaledFontSize.
         */
        protected const val FIT_UNIT = 0.6f
    }
}
