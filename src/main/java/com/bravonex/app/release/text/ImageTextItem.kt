/*
 * Combines an icon and a text bitmap into one watermark bitmap, and handles how that bitmap is
 * placed, drawn, copied and saved as a draft. createWatermark calls buildBitmap, which does five
 * things in order: it scales the icon to the delegate's text line height, sizes a canvas according
 * to anchorType, paints a solid or image background with rounded corners, places the icon and the
 * text, and adds room for the border. drawWatermark2 maps the result by scale, flip, rotation and
 * offsets, tracks whether it has left its parent, and draws a selection frame. Editing callbacks
 * forward to the delegate text item and then rebuild through applyWatermark. toDraftJson merges
 * the delegate's JSON with this item's fields, and parseDraftJson reads them back, resolving the
 * icon from the arrowName template before applying the watermark again.
 */
package com.bravonex.app.release.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.media.ThumbnailUtils
import android.text.Layout
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.stream.JsonWriter
import com.bravonex.app.common.ViewAlphaHelper
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.release.BitmapPool
import com.bravonex.app.release.checkInParent
import com.bravonex.app.release.gridtemplate.config.RenderSettings
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.watermark.WatermarkBitmap
import com.bravonex.app.watermark.model.WaterMarkSocialDelegateItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.runIfNotNull
import com.bravonex.baselib.watermark.WatermarkInfo
import java.io.StringWriter
import java.util.UUID

class ImageTextItem(context: Context, interTextItem: EditableTextItem) :
    WaterMarkSocialItem(context, interTextItem) {
    /**
     * Picks one of eight layouts for the icon and text in buildBitmap. Any other value leaves the
     * thumbnail unbuilt, so the build yields nothing.
     */
    var anchorType: Int = RenderSettings.TextDefaults.stackCenter()
    /**
     * Icon resource chosen by parseDraftJson: the arrowName template's value if the template is
     * found, otherwise the stored "imageId".
     */
    var imageId: Int = 0
    var marginLeft: Int = 0
    /**
     * Only marginTop takes part in layout, where -1000 shortens the row anchors. buildBitmap
     * overwrites it from the text attributes on every composed build.
     */
    var marginTop: Int = 0
    var marginRight = 0
    var marginBottom = 0
    /**
     * Height factor for the column text anchors; null counts as 1. It is saved as a JSON null and
     * read back as null.
     */
    var hightScale: Float? = null
    /**
     * Template name looked up by parseDraftJson to find the icon and the info ratio.
     */
    var arrowName = ""
    var alignType: Layout.Alignment? = null
    var newTextItem: Boolean = false
    /** The kind of text (TextModeConstants), as TextItem.getMode() gives it for plain texts. */
    var mode: Int = TextModeConstants.defaultMode
    /** The template image the item shows: the icon its bitmap is built from. */
    var displayId: Int
        get() = iconResId
        set(value) { iconResId = value }
    /**
     * A new random value for each instance. duplicate does not copy it and parseDraftJson does not
     * read it back, so copies and loaded drafts get their own.
     */
    val uid: String = UUID.randomUUID().toString()

    /**
     * Wraps whatever buildBitmap returns: null, the bare icon, or the composed image. With
     * refresh, the delegate's onSizeChanged is first called with its own current sizeValue and
     * false.
     */
    override fun createWatermark(x: Float, y: Float, origScale: Float, refresh: Boolean): WatermarkBitmap {
        if (refresh) {
            getDelegateItem().onSizeChanged(getDelegateItem().sizeValue, false)
        }
        val bitmap = buildBitmap(customText, x, y, origScale)
        val watermarkBitmap = WatermarkBitmap()
        watermarkBitmap.setBitmap(bitmap)
        return watermarkBitmap
    }

    /**
     * Reads cached iconBitmap and thumbBitmap and inherited fields such as layoutType. The
     * parameters are not read inside, since the name text is redeclared locally. The composed
     * result comes from BitmapPool.
     */
    private fun buildBitmap(
        text: String?,
        x: Float,
        y: Float,
        origScale: Float
    ): Bitmap? {
        val textDrawInfo = getTextDrawBitmapInfo(false)
        // Stays null unless runIfNotNull runs its block on the draw info's bitmap. A null text
        // makes the build return the bare icon.
        var text: WaterMarkSocialDelegateItem.TextPaintInfo? = null
        textDrawInfo.bitmap.runIfNotNull {
            text = textDrawInfo
        }
        // iconBitmap and thumbBitmap persist between builds. Whenever the icon is decoded again,
        // the old thumbnail is recycled and cleared, so it is rebuilt from the new icon.
        if (iconBitmap == null || iconBitmap!!.isRecycled) {
            iconBitmap =
                BitmapFactory.decodeResource(TheApplication.getAppContext().resources, iconResId)
            try {
                if (thumbBitmap != null) {
                    thumbBitmap!!.recycle()
                }
            } catch (e: Exception) {
            }
            thumbBitmap = null
        }
        // A resource that fails to decode ends the build with null.
        if (iconBitmap == null) return null
        // Text with no width or height skips composition entirely and falls through to return
        // iconBitmap unchanged.
        if (text != null && text!!.textWidth > 0 && text!!.textHeight > 0) {
            // An existing thumbnail is reused as it is, so its size stays tied to the line height
            // at the time it was made until the icon is reloaded.
            if (thumbBitmap == null || thumbBitmap!!.isRecycled) {
                val iconWidth: Int = iconBitmap!!.width
                val textWidth: Int = text!!.bitmap!!.width
                if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.stackCenter()
                    || anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowLeft()
                    || anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowRight()
                    || anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnCenter()
                    || anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnImage()
                    || anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowPlain()
                ) {
                    // For horizontal-style anchors the icon is fitted to a width of twice
                    // getTextLineHeight(), keeping its aspect ratio. For example, a value of 30 and a
                    // 120x80 icon give a 60x40 thumbnail. OPTIONS_RECYCLE_INPUT may recycle
                    // iconBitmap, which the recycled check above then catches on the next build.
                    val iconMaxSize =
                        (getDelegateItem().getTextLineHeight() * 2).toInt()
                    val ratio = iconMaxSize.toFloat() / iconBitmap!!.width
                    thumbBitmap = ThumbnailUtils.extractThumbnail(
                        iconBitmap,
                        iconMaxSize,
                        (iconBitmap!!.height * ratio).toInt(),
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT
                    )
                } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnTextLeft()
                    || anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnTextRight()
                ) {
                    // For column text anchors the icon is fitted to a height of getTextLineHeight()
                    // times hightScale, where a null hightScale counts as 1.
                    val iconMaxSize =
                        (getDelegateItem().getTextLineHeight() * (hightScale ?: 1.0f)).toInt()
                    // For example, a line height of 30 and a hightScale of 1.5 give a height of
                    // 45. A 90x60 icon then gets a ratio of 0.75 and a 67x45 thumbnail.
                    val ratio = iconMaxSize.toFloat() / iconBitmap!!.height
                    thumbBitmap = ThumbnailUtils.extractThumbnail(
                        iconBitmap,
                        (iconBitmap!!.width * ratio).toInt(),
                        iconMaxSize,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT
                    )
                }
            }
            // Reached with a null thumbnail when anchorType matches neither group above and no
            // earlier thumbnail exists.
            if (thumbBitmap == null) return null
            // These default sizes hold only if no anchor branch below matches. Because PADDING is
            // 0, each size is just a sum or a maximum of the part sizes.
            var canvasWidth: Int = thumbBitmap!!.width + PADDING + text!!.textWidth + PADDING + PADDING
            var canvasHeight: Int = PADDING + Math.max(
                thumbBitmap!!.height,
                text!!.bitmap!!.height
            ) + PADDING
            // Icon and text are stacked vertically. For example, a 60x40 thumbnail and text 100
            // wide with a 30-high bitmap give a 100x70 canvas.
            if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.stackCenter()) {
                canvasWidth = PADDING + Math.max(
                    thumbBitmap!!.width,
                    text!!.textWidth
                ) + PADDING
                canvasHeight = PADDING + thumbBitmap!!.height + text!!.bitmap!!.height + PADDING
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowRight()) {
                // Side by side, but the height is the sum. With the example sizes this gives
                // 160x70. A marginTop of -1000 uses a third of the thumbnail height instead: 40/3
                // is 13, plus 30 makes 43. This check reads marginTop before the build reassigns
                // it below.
                canvasWidth = thumbBitmap!!.width + text!!.textWidth
                canvasHeight = thumbBitmap!!.height + text!!.bitmap!!.height
                if (marginTop == -1000) {
                    canvasHeight = thumbBitmap!!.height / 3 + text!!.bitmap!!.height
                }
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowLeft()) {
                canvasWidth = thumbBitmap!!.width + text!!.textWidth
                canvasHeight = thumbBitmap!!.height + text!!.bitmap!!.height
                if (marginTop == -1000) {
                    canvasHeight = thumbBitmap!!.height / 3 + text!!.bitmap!!.height
                }
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnCenter()) {
                canvasHeight = PADDING + thumbBitmap!!.height + text!!.bitmap!!.height + PADDING
                canvasWidth = PADDING + Math.max(
                    thumbBitmap!!.width,
                    text!!.textWidth
                ) + PADDING
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnImage()) {
                canvasHeight = PADDING + thumbBitmap!!.height + text!!.bitmap!!.height + PADDING
                canvasWidth = PADDING + (thumbBitmap!!.width + text!!.textWidth) + PADDING
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowPlain()) {
                canvasHeight = PADDING + thumbBitmap!!.height + text!!.bitmap!!.height + PADDING
                canvasWidth = PADDING + (thumbBitmap!!.width + text!!.textWidth) + PADDING
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnTextLeft()) {
                // Icon and text sit in one row, so the height is the taller of the two and the
                // width is their sum.
                canvasHeight = Math.max(thumbBitmap!!.height, text!!.bitmap!!.height)
                canvasWidth = thumbBitmap!!.width + text!!.textWidth
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnTextRight()) {
                canvasHeight = Math.max(thumbBitmap!!.height, text!!.bitmap!!.height)
                canvasWidth = thumbBitmap!!.width + text!!.textWidth
            }

            val textAttrib: TextAttrib =
                getDelegateItem().getTextAttrib()
            // A percentage of src. It becomes the corner radius of the background clip.
            val roundpercent: Int = textAttrib.getCornerRadiusPercent()

            // Stored in the inherited field. The value decides whether there is a solid fill, a
            // source image or no background, and whether the width grows by one line height.
            layoutType = textAttrib.getLayoutType()
            var src = 0f
            // This condition is true only when layoutType is exactly 2. In that case the corner
            // base src stays 0 and the width is not widened. Any other value, including null and
            // 1, widens the canvas by getTextLineHeight().
            if ((layoutType == null || layoutType != 1) && (layoutType != null && layoutType == 2)) {
                src = 0f
            } else {
                src = getDelegateItem().getTextLineHeight()
                canvasWidth += getDelegateItem().getTextLineHeight().toInt()
            }

            // The pooled bitmap is assumed to exist. It is later drawn into the padded copy.
            val bitmap = BitmapPool.getInstance().obtain(
                canvasWidth,
                canvasHeight,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(
                bitmap!!
            )

            // A new paint for each build, blending with SRC_OVER. It is shared by the background,
            // icon and text draws.
            paint = Paint()
            paint?.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            paint?.isAntiAlias = true
            paint?.isFilterBitmap = true
            typeId = textAttrib.getTypeId()
            imagePath = textAttrib.getImagePath()
            styleId = textAttrib.getStyleId()
            sizeRatio = textAttrib.getSizeRatio().toInt()
            // marginTop is replaced here with the attribute's file flag, and the -1000 placement
            // checks further down see this new value.
            marginTop = textAttrib.getFromFileFlag()
            sourceType = textAttrib.getSourceType()
            if (getDelegateItem() is TextItem) {
                // For example, a font size of 30 gives 50.
                scaledFontSize = (getDelegateItem() as TextItem).getFontSize().toFloat() / 0.6f
            }
            // There are three outcomes. A layoutType of 1 draws the source image background, 2
            // draws no background, and any other value fills the rounded rect with a paint color
            // taken from layoutType itself.
            if (layoutType == null || layoutType != 1) {
                if (layoutType == null || layoutType != 2) {
                    paint?.color = layoutType!!
                    val path = Path()
                    // For example, a line height of 30 and roundpercent 50 give a radius of 15.
                    // With src at 0 the corners would be square.
                    val sourceRadius: Float = src * roundpercent / 100
                    path.addRoundRect(
                        RectF(
                            0.0f,
                            0.0f,
                            canvasWidth.toFloat(),
                            canvasHeight.toFloat()
                        ), sourceRadius, sourceRadius, Path.Direction.CCW
                    )
                    // The clip is never restored, so the icon and text drawn later on this canvas
                    // are cut to the same rounded corners.
                    canvas.clipPath(path)

                    canvas.drawRect(
                        0.0f,
                        0.0f,
                        canvasWidth.toFloat(),
                        canvasHeight.toFloat(),
                        paint ?: Paint()
                    )
                }
            } else {
                // Asks for bgBitmap at the canvas size. If it stays null, nothing is drawn behind
                // the parts.
                loadSourceBitmap(true, canvasWidth.toFloat(), canvasHeight.toFloat())
                val background = bgBitmap
                if (null != background) {
                    val path = Path()
                    val sourceRadius: Float = src * roundpercent / 100
                    path.addRoundRect(
                        RectF(
                            0.0f,
                            0.0f,
                            canvasWidth.toFloat(),
                            canvasHeight.toFloat()
                        ), sourceRadius, sourceRadius, Path.Direction.CCW
                    )
                    canvas.clipPath(path)

                    // The rect is filled with the fresh paint's current color first, and the
                    // background image is then drawn over it from the top left.
                    canvas.drawRect(
                        0.0f,
                        0.0f,
                        canvasWidth.toFloat(),
                        canvasHeight.toFloat(),
                        paint ?: Paint()
                    )
                    canvas.drawBitmap(background, 0f, 0f, paint)
                }
            }

            var imageLeft = 0f
            var imageTop = 0f
            var textLeft = 0f
            var textTop = 0f
            // With the example sizes and the width widened by a line height of 30 to 130: the icon
            // goes at (35, 30) and the text at (15, 0), so the text sits centered above the icon.
            if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.stackCenter()) {
                imageLeft = (canvasWidth - thumbBitmap!!.width) / 2.0f
                imageTop = text!!.bitmap!!.height.toFloat()
                textLeft = (canvasWidth - text!!.textWidth) / 2.0f
                textTop = 0.0f
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowRight()) {
                // The icon stays at the left edge below the text, and the text starts where the
                // icon ends. With -1000 the icon is pushed to the bottom: 43 minus 40 gives a top
                // of 3.
                imageTop = text!!.bitmap!!.height.toFloat()
                textLeft = thumbBitmap!!.width.toFloat()
                textTop = 0.0f
                if (marginTop == -1000) {
                    imageTop = canvasHeight - thumbBitmap!!.height.toFloat()
                }
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowLeft()) {
                // The mirror of rowRight: the text is at the left, and the icon starts after the
                // text bitmap's width, below it.
                imageLeft = text!!.bitmap!!.width.toFloat()
                imageTop = text!!.bitmap!!.height.toFloat()
                textLeft = 0.0f
                textTop = 0.0f
                if (marginTop == -1000) {
                    imageTop = canvasHeight - thumbBitmap!!.height.toFloat()
                }
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnCenter()) {
                // The icon is on top and the text under it, each centered horizontally.
                imageLeft = (canvasWidth - thumbBitmap!!.width) / 2.0f
                textLeft = (canvasWidth - text!!.textWidth) / 2.0f
                textTop = thumbBitmap!!.height.toFloat()
                imageTop = 0f
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnImage()) {
                // The text starts at the icon's bottom-right corner, offset diagonally from the
                // icon at the origin.
                textLeft = thumbBitmap!!.width.toFloat()
                textTop = thumbBitmap!!.height.toFloat()
                imageTop = 0f
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.rowPlain()) {
                // The icon is at the top, starting after the text's width, and the text is below
                // it at the left edge.
                imageLeft = text!!.bitmap!!.width.toFloat()
                textLeft = 0f
                textTop = thumbBitmap!!.height.toFloat()
                imageTop = 0f
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnTextLeft()) {
                // Both parts are centered vertically. For example, a canvas 45 high with text 30
                // high puts textTop at 7.5.
                imageTop = (canvasHeight - thumbBitmap!!.height) / 2.0f
                textLeft = thumbBitmap!!.width.toFloat()
                textTop = (canvasHeight - text!!.textHeight) / 2.0f
            } else if (anchorType == com.bravonex.app.release.gridtemplate.config.RenderSettings.TextDefaults.columnTextRight()) {
                imageLeft = text!!.bitmap!!.width.toFloat()
                imageTop = (canvasHeight - thumbBitmap!!.height) / 2.0f
                textLeft = 0.0f
                textTop = (canvasHeight - text!!.textHeight) / 2.0f
            }

            // The icon is drawn first, so the text lies above it where the two overlap.
            canvas.drawBitmap(thumbBitmap!!, imageLeft, imageTop, paint)
            text!!.bitmap.runIfNotNull {
                canvas.drawBitmap(text!!.bitmap!!, textLeft, textTop, paint)
            }
            // Adds outerPadding on each axis and centers the image inside it. For example, a
            // strokeWidth of 3 turns a 130x70 image into 136x76 with the image drawn at (3, 3).
            val paddedBitmap = BitmapPool.getInstance().obtain(
                bitmap!!.width + outerPadding,
                bitmap!!.height + outerPadding,
                Bitmap.Config.ARGB_8888
            )
            val paddedCanvas = Canvas(paddedBitmap)
            paddedCanvas.drawBitmap(
                bitmap,
                outerPadding / 2.0f,
                outerPadding / 2.0f,
                Paint()
            )
            return paddedBitmap
        }
        return iconBitmap
    }

    /**
     * duplicateObject, cloneItem, copyItem and duplicateSocial all return a new copy made by
     * duplicate.
     */
    override fun duplicateObject(context: Context): BaseItem {
        return duplicate(context)
    }

    override fun cloneItem(context: Context): Any {
        return duplicate(context)
    }

    // 复制自己
    override fun duplicate(context: Context): ImageTextItem {
        // The delegate is copied first, so the copy edits its own text item. copyTo then fills the
        // base state before the fields below.
        val item = ImageTextItem(context, getDelegateItem().duplicateObject(context) as EditableTextItem)
        copyTo(context, item) // 调用父类的copyTo()，将对象拷贝到target中，这段比较固定
        // 各自定义的对象复制放在下面
        item.customText = customText
        item.iconResId = iconResId
        item.anchorType = anchorType
        item.imageId = imageId
        item.marginLeft = marginLeft
        item.marginTop = marginTop
        item.marginRight = marginRight
        item.marginBottom = marginBottom
        item.tiled = tiled
        item.arrowName = arrowName
        item.hightScale = hightScale
        item.alignType = alignType
        item.newTextItem = newTextItem
        item.mode = mode
        item.displayId = displayId
        return item
    }

    /**
     * Both draft loaders fill this instance in place through parseDraftJson and return it rather
     * than a new item.
     */
    override fun fromDraftJson(obj: JsonObject): WatermarkItem {
        return parseDraftJson(obj)
    }

    override fun draftFromJson(obj: JsonObject): WatermarkItem {
        return parseDraftJson(obj)
    }

    override fun copyItem(context: Context): WatermarkItem {
        return duplicate(context)
    }


    /**
     * The angle goes to the delegate, and then the bitmap is rebuilt with the current
     * watermarkType. onScaleChanged and setAlignment follow the same two steps.
     */
    override fun onAngleChanged(angle: Float, flag: Boolean) {
        getDelegateItem().onAngleChanged(angle, flag)
        applyWatermark(false, watermarkType)
    }

    override fun getStrokeValue(): Float {
        // WatermarkItem's init asks before WaterMarkSocialItem has set the delegate: its own width then
        return (getDelegateItem() as EditableTextItem?)?.strokeValue ?: super.getStrokeValue()
    }

    override fun onScaleChanged(scale: Float, flag: Boolean) {
        getDelegateItem().onScaleChanged(scale, flag)
        applyWatermark(false, watermarkType)
    }

    override fun getMaxScale(): Float {
        return getDelegateItem().maxScale
    }

    fun duplicateSocial(context: Context): WaterMarkSocialItem {
        return duplicate(context)
    }

    override fun setAlignment(alignType: Layout.Alignment) {
        getDelegateItem().setAlignment(alignType)
        applyWatermark(false, watermarkType)
    }

    /**
     * Only raises visibility to public. The movement itself is the superclass's.
     */
    public override fun moveBy(moveX: Float, moveY: Float) {
        super.moveBy(moveX, moveY)
    }

    override fun drawWatermark(canvas: Canvas) {
        drawWatermark2(canvas)
    }

    private fun drawWatermark2(canvas: Canvas) {
        // Nothing is drawn until a live bitmap exists.
        if (bitmap == null || bitmap!!.isRecycled) {
            return
        }
        // The transforms are applied in order about the bitmap's center: scale, then a horizontal
        // scale by flipDirection, then rotation by offsetDegree, then a translation into place.
        matrix.reset()
        matrix.postScale(scale, scale, bitmap!!.width / 2.0f, bitmap!!.height / 2.0f)
        matrix.postScale(
            flipDirection.toFloat(),
            1.0f,
            bitmap!!.width / 2.0f,
            bitmap!!.height / 2.0f
        );
        matrix.postRotate(
            offsetDegree, bitmap!!.width / 2.0f,
            bitmap!!.height / 2.0f
        );
        // The bitmap is centered horizontally on centerX, but its top edge sits at centerY.
        // Offsets are added to both in the translation.
        val left: Float =
            getCenterX() - bitmap!!.width / 2f
        val right: Float =
            (getCenterX() - bitmap!!.width / 2f + bitmap!!.width)
        val top: Float =
            getCenterY()
        val bottom: Float =
            (getCenterY() + bitmap!!.height)
        matrix.postTranslate(left + getOffsetX(), top + getOffsetY());
        // The transformed corner points are what decide the out-of-bounds test, and checkInParent
        // is told the result.
        matrix.mapPoints(dstPoints, srcPoints)
        val isOutOfBounds: Boolean = isOutOfBounds(dstPoints)
        checkInParent(this, isOutOfBounds)
        // A pending reset restores the item and clears the outside flags first. The check below
        // then finds it not outside and marks it outside again, syncing the position and showing
        // the tip, which happens once for each entry into the outside state.
        if (isOutOfBounds) {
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
        // The item's alpha applies to the whole composed bitmap.
        bitmapPaint.alpha = alpha
        bitmapPaint.isAntiAlias = true
        canvas.drawBitmap(bitmap!!, matrix, bitmapPaint)
        // The frame is drawn only in text mode while the item is visible.
        if (!isTextMode || !isVisible()) {
            return
        }
        canvas.save()
        // Concatenating the matrix draws the frame in bitmap coordinates, so it follows the same
        // scale, flip and rotation as the image.
        canvas.concat(matrix)
        // The frame style is looked up once and cached in isLightBorder.
        if (isLightBorder == null) {
            isLightBorder = ViewAlphaHelper.instance.isLineMode(canvas)
        }
        if (isLightBorder == true) {
            // The two vertical lines are inset by half the stroke width, which keeps them inside
            // the initWidth by initHeight box.
            canvas.drawLine(0f, 0f, initWidth.toFloat(), 0f, mBorderPaint)
            canvas.drawLine(
                initWidth.toFloat() - strokeWidth / 2, 0f,
                initWidth - strokeWidth / 2, initHeight.toFloat(), mBorderPaint
            )
            canvas.drawLine(
                initWidth.toFloat(), initHeight.toFloat(), 0f, initHeight.toFloat(),
                mBorderPaint
            )
            canvas.drawLine(
                strokeWidth / 2, initHeight.toFloat(),
                strokeWidth / 2, 0f, mBorderPaint
            )
        } else {
            val path = Path()
            path.moveTo(0f, 0f)
            path.lineTo(initWidth.toFloat(), 0f)
            path.lineTo(initWidth.toFloat(), initHeight.toFloat())
            path.lineTo(0f, initHeight.toFloat())
            path.close()
            canvas.drawPath(path, mBorderPaint)
        }
        canvas.restore()
    }

    /** Sets whether the selection frame is drawn as four lines (true) or as one path. */
    fun setLightFrame(light: Boolean) {
        isLightBorder = light
    }

    fun fitToSize(setInitWidth: Float, setInitHeight: Float) {
        if (bitmap == null || bitmap!!.isRecycled) return
        // The scale is set from width alone. For example, a target of 200 on a 136-wide bitmap
        // gives about 1.47.
        scale = setInitWidth / bitmap!!.width.toFloat()
        refreshBitmap()
    }

    fun getCenterOffset(): Pair<Float, Float>? {
        if (bitmap == null || bitmap!!.isRecycled) return null
        // This is the on-screen center of the bitmap, as drawWatermark2 places it (centerY is its
        // top); scaling is about the center, so the scale does not move it.
        val x = getCenterX() + getOffsetX()
        val y = getCenterY() + getOffsetY() + bitmap!!.height / 2f
        return Pair<Float, Float>(x, y)
    }

    fun moveCenterTo(
        x: Float,
        y: Float

    ) {
        if (bitmap == null || bitmap!!.isRecycled) return
        // The inverse of getCenterOffset. With centerX 100, centerY 50, a height of 40 and a
        // target of (150, 120), both offsets become 50, and getCenterOffset then returns (150,
        // 120).
        val offsetX = x - getCenterX()
        val offsetY = y - getCenterY() - bitmap!!.height / 2f
        setOffsetX(offsetX)
        setOffsetY(offsetY)
    }

    /**
     * The delegate writes its own JSON into a string, which is parsed back so this item's
     * properties can be added to it. Properties added here replace delegate keys of the same name,
     * and the merged object is then streamed into out.
     */
    override fun toDraftJson(out: JsonWriter) {
        var jsonObj: JsonObject? = null
        try {
            val jsonWriter: JsonWriter
            val parser = JsonParser()
            val sw = StringWriter()
            jsonWriter = JsonWriter(sw)
            if (getDelegateItem() is TextItem) {
                (getDelegateItem() as TextItem).toDraftJson(jsonWriter)
            }
            jsonObj = parser.parse(sw.toString()).asJsonObject
            jsonObj.addProperty("class", "ImageTextItem")
            jsonObj.addProperty("setInitWidth", initWidth)
            jsonObj.addProperty("setInitHeight", initHeight)
            jsonObj.addProperty("setLayoutWidth", layoutWidth)
            jsonObj.addProperty("setLayoutHeight", layoutHeight)
            jsonObj.addProperty("setOffsetX", offsetX)
            jsonObj.addProperty("setOffsetY", offsetY)
            jsonObj.addProperty("setOffsetDegree", offsetDegree)
            jsonObj.addProperty("setScale", scale)
            jsonObj.addProperty("anchorType", anchorType)
            jsonObj.addProperty("imageId", imageId)
            jsonObj.addProperty("marginLeft", marginLeft)
            jsonObj.addProperty("marginTop", marginTop)
            jsonObj.addProperty("marginRight", marginRight)
            jsonObj.addProperty("marginBottom", marginBottom)
            jsonObj.addProperty("hightScale", hightScale)
            jsonObj.addProperty("arrowName", arrowName)
            jsonObj.addProperty("newTextItem", newTextItem)
            jsonObj.addProperty("uid", uid)
            out.beginObject()
            // Only null and primitive values are written; nested arrays or objects are left out. A
            // hightScale of null was stored by addProperty as JsonNull and comes out as a JSON
            // null.
            for (entry: MutableMap.MutableEntry<String, JsonElement> in jsonObj.entrySet()) {
                val key: String = entry.key
                val value: JsonElement = entry.value!!
                if (value is JsonNull) {
                    out.name(key).nullValue()
                } else if (value is JsonPrimitive) {
                    if (value.isNumber) {
                        // Values added here keep their boxed number type. Numbers from the parsed
                        // delegate JSON arrive as LazilyParsedNumber.
                        if (value.asNumber is Int) {
                            out.name(key).value(value.asInt)
                        } else if (value.asNumber is Long) {
                            out.name(key).value(value.asFloat)
                        } else if (value.asNumber is Float) {
                            out.name(key).value(value.asFloat)
                        } else if (value.asNumber is Double) {
                            out.name(key).value(value.asDouble)
                        } else if (value.asNumber is LazilyParsedNumber) {
                            // The text form chooses the type: "1.5" is written as the float 1.5,
                            // and "42" as the long 42.
                            val testVal = value.toString()
                            if (testVal.contains(".")) {
                                out.name(key).value((value.asNumber as LazilyParsedNumber).toFloat())
                            } else {
                                out.name(key).value((value.asNumber as LazilyParsedNumber).toLong())
                            }
                        }
                    } else if (value.isString) {
                        out.name(key).value(value.asString)
                    } else if (value.isBoolean) {
                        out.name(key).value(value.asBoolean)
                    }
                }
            }

            out.endObject()
        } catch (e: Error) {
        }
    }

    /**
     * The delegate reads the whole object first and is marked as not needing an update. Then this
     * item picks out its own keys, and any other key is ignored.
     */
    fun parseDraftJson(obj: JsonObject): ImageTextItem {
        if (getDelegateItem() is TextItem) {
            val item = getDelegateItem() as TextItem
            item.fromDraftJson(obj)
            item.setNeedsUpdate(false)
        }
        // The template lookup and the stored "imageId" are kept apart, so the template wins
        // whatever order the keys arrive in.
        imageId = 0
        var textImageId = 0
        val iter = obj.keySet().iterator()
        while (iter.hasNext()) {
            val name = iter.next()
            val jObj = obj[name]
            if (name == null || jObj == null) {
                continue
            }
            when (name) {
                "setInitWidth" -> initWidth = jObj.asInt
                "setInitHeight" -> initHeight = jObj.asInt
                "setLayoutWidth" -> layoutWidth = jObj.asInt
                "setLayoutHeight" -> layoutHeight = jObj.asInt
                "setOffsetX" -> setOffsetX(jObj.asFloat)
                "setOffsetY" -> setOffsetY(jObj.asFloat)
                "setOffsetDegree" -> offsetDegree = jObj.asFloat
                "setScale" -> scale = jObj.asFloat
                "anchorType" -> anchorType = jObj.asInt
                "imageId" -> textImageId = jObj.asInt
                "marginLeft" -> marginLeft = jObj.asInt
                "marginTop" -> marginTop = jObj.asInt
                "marginRight" -> marginRight = jObj.asInt
                "marginBottom" -> marginBottom = jObj.asInt
                "hightScale" -> hightScale = if (jObj.isJsonNull) null else jObj.asFloat
                "arrowName" -> {
                    arrowName = jObj.asString
                    // When the template exists, its getY value becomes the icon.
                    val item = TextTemplateViewModel.findTemplateItem(arrowName)
                    if (item != null) {
                        imageId = item.getY()
                    }
                }
            }
        }
        // Falls back to the stored id only when no template supplied one.
        if (imageId == 0) {
            imageId = textImageId
        }

        if (getDelegateItem() is TextItem) {
            val item = getDelegateItem() as TextItem
            item.setLayoutWidth(layoutWidth)
            item.setLayoutHeight(layoutWidth)
            item.setLayoutSize(layoutWidth, layoutHeight)
            item.setAutoSize(false)
            item.bitmap
            item.alpha
            item.anchorWidth = textWidth
        }
        val item = TextTemplateViewModel.findTemplateItem(arrowName)
        // The ratio comes from the arrowName template, or 0.6 when no template matches.
        setInfo(WatermarkInfo(6000, imageId, imageId, item?.getRatio() ?: 0.6f))
        // The flipped flag is raised only around applyWatermarkType and lowered again right after
        // it.
        setFlipped(true)
        // Set before the watermark is applied, so buildBitmap decodes this resource when it next
        // loads the icon.
        iconResId = imageId
        applyWatermarkType(false)
        setFlipped(false)
        return this
    }

    /** Room around the composed bitmap for the selection border drawn on its edge. */
    private val outerPadding: Int
        get() = (strokeWidth * 2).toInt()

    val strokeValue2: Float
        get() = 2f

    companion object {
        /**
         * Zero, so every PADDING term in buildBitmap adds nothing to the sizes or positions.
         */
        private const val PADDING = 0
    }
}
