/*
 * Implements a social text watermark that wraps an EditableTextItem delegate and forwards most
 * text, style and layout calls to it. Setters that change the look forward to the delegate and
 * then call applyWatermark(false, watermarkType) so the drawn watermark follows. Background
 * setters write layout type, style id and image fields into the delegate's TextAttrib and apply it
 * before the same redraw. Position and scale go to the base class first, and the resulting
 * relative values are then written into the delegate's attrib. draw renders through drawWatermark,
 * and copy duplicates the delegate, customText, iconResId and the listener attrib.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Typeface
import android.text.Editable
import android.text.Layout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.release.BaseItem.ItemListener
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import java.io.File
import java.io.IOException

open class WaterMarkSocialItem(
    context: Context,
    private val delegateItem: EditableTextItem
) : WaterMarkSocialDelegateItem(context, delegateItem), EditableTextItem {

    fun getWrappedItem(): EditableTextItem = delegateItem

    /**
     * Non-null only when the delegate is a TextItem with link type 3 and linked text set;
     * otherwise null.
     */
    val linkedText: String?
        get() {
            return if (delegateItem is TextItem && delegateItem.linkType == 3 && delegateItem.linkedText != null) {
                delegateItem.linkedText
            } else null
        }

    /**
     * Reads go to the delegate, so the text returned is the delegate's, while customText is kept
     * on this item by updateText.
     */
    override fun getTextContent(): String = delegateItem.getTextContent()

    override fun updateText(text: String) {
        // customText, the attrib text and the delegate's text are updated together, with layer -1
        // passed to applyTextAt.
        customText = text
        delegateItem.getTextAttrib().setText(customText)
        delegateItem.getTextAttrib().apply()
        delegateItem.applyTextAt(text, -1)
    }

    override fun applyTextAt(text: String, layer: Int) {
        delegateItem.applyTextAt(text, layer)
    }

    override fun getRecycleSource(): String = delegateItem.getRecycleSource()

    override fun getTextStyleId(): Int = delegateItem.getTextStyleId()

    override fun getAlignment(): Layout.Alignment {
        return delegateItem.getAlignment()
    }

    override fun isShadowEnabled(): Boolean {
        return delegateItem.isShadowEnabled()
    }

    override fun isLocked(): Boolean {
        return delegateItem.isLocked()
    }

    override fun setLocked(locked: Boolean) {
        delegateItem.setLocked(locked)
    }

    override fun setItalic(italic: Boolean) {
        delegateItem.setItalic(italic)
    }

    override fun setEditableText(text: Editable) {
        delegateItem.setEditableText(text)
    }

    override fun translateBy(start: PointF, end: PointF) {
        delegateItem.translateBy(start, end)
    }

    override fun updateLayout() {
        delegateItem.updateLayout()
    }

    override fun invalidateLayout() {
        delegateItem.invalidateLayout()
    }

    override fun setAlignment(alignType: Layout.Alignment) {
        delegateItem.setAlignment(alignType)
    }

    override fun bindTextView(textView: TextView) {
        delegateItem.bindTextView(textView)
    }

    override fun isEditing(): Boolean {
        return delegateItem.isEditing()
    }

    override fun getStrokeColor(): Int {
        return delegateItem.getStrokeColor()
    }

    override fun getFontSize(): Int {
        return delegateItem.getFontSize()
    }

    override fun addListener(listener: ItemListener) {
        delegateItem.addListener(listener)
    }

    override fun removeListener(listener: ItemListener) {
        delegateItem.removeListener(listener)
    }

    override fun attachTo(textView: TextView) {
        delegateItem.attachTo(textView)
    }

    override fun getFontInfo(): Pair<String, String> {
        return delegateItem.getFontInfo()
    }

    fun setTextSpacing(spacing: Float) {
        (delegateItem as TextItem).spacing = spacing
        delegateItem.getTextAttrib().setFontScale(getBaseScale())
        delegateItem.getTextAttrib().apply()
    }

    /**
     * The attrib's scale ratio is set from the scale argument.
     */
    override fun setScale(scale: Float) {
        // The base scale is set first, and the same value then goes into the delegate's attrib as
        // its scale ratio.
        super.setScale(scale)
        delegateItem.getTextAttrib().setScaleRatio(scale)
        delegateItem.getTextAttrib().apply()
    }

    override fun moveBy(dx: Float, dy: Float) {
        // The base class moves the item, and the attrib then takes the relative coordinates read
        // back from it, so it always holds the post-move position.
        super.moveBy(dx, dy)
        delegateItem.getTextAttrib().setRelativeX(getRelativeX())
        delegateItem.getTextAttrib().setRelativeY(getRelativeY())
        delegateItem.getTextAttrib().apply()
    }

    override fun reset() {
        // The base reset recomputes the relative position before it is copied into the attrib.
        super.reset()
        delegateItem.getTextAttrib().setRelativeX(getRelativeX())
        delegateItem.getTextAttrib().setRelativeY(getRelativeY())
        delegateItem.getTextAttrib().apply()
    }

    override fun getCurrentCenter(): FloatArray {
        return super.getCurrentCenter()
    }

    override fun copy(context: Context): WaterMarkSocialItem {
        // The delegate is copied first so the new item wraps its own delegate; the cast requires
        // that copy to be an EditableTextItem.
        val duplicatedDelegate = delegateItem.copy(context) as EditableTextItem
        val copiedItem = WaterMarkSocialItem(context, duplicatedDelegate)
        copyTo(context, copiedItem)
        copiedItem.customText = customText
        copiedItem.iconResId = iconResId
        // The change callback of the delegate's attrib is carried to the copied delegate's attrib.
        copiedItem.delegateItem.getTextAttrib().setOnChanged(delegateItem.getTextAttrib().getOnChanged())

        // The listener attrib is duplicated through JSON so the copy owns a separate TextAttrib; a
        // null listener stays null and its callback step is skipped.
        var gsonCopy: TextAttrib? = null
        val currentListener = listener
        if (currentListener != null) {
            val gson = Gson()
            val json = gson.toJson(currentListener)
            gsonCopy = gson.fromJson(json, TextAttrib::class.java)
        }

        copiedItem.listener = gsonCopy
        val changed = listener?.getOnChanged()
        if (changed != null) {
            copiedItem.listener?.setOnChanged(changed)
        }

        return copiedItem
    }

    override fun getTextAttrib(): TextAttrib {
        return delegateItem.getTextAttrib()
    }

    override fun getMinScale(): Float {
        return delegateItem.getMinScale()
    }

    override fun getMaxScale(): Float {
        return delegateItem.getMaxScale()
    }

    override fun draftFromJson(obj: JsonObject): WatermarkItem {
        return this
    }

    override fun getTextLineHeight(): Float {
        return delegateItem.getTextLineHeight()
    }

    /**
     * Scale and angle callbacks are ignored here; scale reaches the attrib through setScale
     * instead.
     */
    override fun onScaleChanged(scale: Float, isAbsolute: Boolean) {
    }

    override fun onAngleChanged(angle: Float, isAbsolute: Boolean) {
    }

    override fun applyAttrib(
        context: Context,
        attrib: TextAttrib,
        updateSize: Boolean,
        updateTransform: Boolean,
        updateStyle: Boolean
    ) {
        delegateItem.applyAttrib(context, attrib, updateSize, updateTransform, updateStyle)
    }

    fun getDelegateItem(): EditableTextItem = delegateItem

    /**
     * Each of these one-line overrides forwards to the delegate unchanged, adding no redraw.
     */
    override fun getText(): String = delegateItem.getText()
    override fun setText(text: String, labelWidth: Int) = delegateItem.setText(text, labelWidth)
    override fun applyText(text: CharSequence) = delegateItem.applyText(text)
    override fun copyTextTo(target: TextView) = delegateItem.copyTextTo(target)
    override fun setEditing(editing: Boolean) = delegateItem.setEditing(editing)
    override fun isReadOnly(): Boolean = delegateItem.isReadOnly()
    override fun setVisible(visible: Boolean) = delegateItem.setVisible(visible)
    override fun getLetterSpacing(): Float = delegateItem.getLetterSpacing()
    override fun setLetterSpacing(spacing: Float, apply: Boolean) = delegateItem.setLetterSpacing(spacing, apply)
    override fun setLineSpacing(multiplier: Float, apply: Boolean) = delegateItem.setLineSpacing(multiplier, apply)
    override fun getTextAlpha(): Int = delegateItem.getTextAlpha()
    override fun setTextAlpha(alpha: Int) = delegateItem.setTextAlpha(alpha)
    override fun getShadowType(): Int = delegateItem.getShadowType()
    override fun isShadowVisible(): Boolean = delegateItem.isShadowVisible()
    override fun getShadowRadius(): Float = delegateItem.getShadowRadius()
    override fun getShadowOffset(): Float = delegateItem.getShadowOffset()
    override fun getShadowColor(): Int = delegateItem.getShadowColor()
    override fun getPoints(): FloatArray = delegateItem.getPoints()
    override fun setBounds(start: PointF, end: PointF) = delegateItem.setBounds(start, end)
    override fun getSizeValue(): Float = delegateItem.getSizeValue()
    override fun onSizeChanged(size: Float, isAbsolute: Boolean) = delegateItem.onSizeChanged(size, isAbsolute)

    /**
     * Drawing uses this item's watermark rendering, not the delegate's draw.
     */
    override fun draw(canvas: Canvas) {
        drawWatermark(canvas)
    }

    override fun isVisible(): Boolean {
        return delegateItem.isVisible()
    }

    override fun getStrokeValue(): Float {
        return 15f
    }

    override fun isTextMode(): Boolean {
        return delegateItem.isTextMode()
    }

    override fun getEditMode(): Int {
        return delegateItem.getEditMode()
    }

    override fun getMinWidth(): Float {
        return delegateItem.getMinWidth()
    }

    override fun getGravity(): Int {
        return delegateItem.getGravity()
    }

    override fun getTextWidth(): Float {
        return delegateItem.getTextWidth()
    }

    override fun getTextHeight(): Float {
        return delegateItem.getTextHeight()
    }

    override fun getPadding(): Float {
        return delegateItem.getPadding()
    }

    override fun getLineSpacing(): Float {
        return delegateItem.getLineSpacing()
    }

    /**
     * Unlike most getters here, base scale comes from this item rather than the delegate, and
     * setTextSpacing reads it for the font scale.
     */
    override fun getBaseScale(): Float {
        return super.getBaseScale()
    }

    @Throws(IOException::class)
    override fun toDraftJson(out: JsonWriter) {
    }

    override fun setColor(color: Int) {
        // Each style setter below changes the delegate first and then redraws through
        // applyWatermark with false and the current watermarkType.
        delegateItem.setColor(color)
        // The text colour used by the watermark drawing.
        textColor = color
        applyWatermark(false, watermarkType)
    }

    override fun setShadowColor(color: Int) {
        delegateItem.setShadowColor(color)
        textColor = color
        applyWatermark(false, watermarkType)
    }

    override fun setFont(font: Typeface, backup: Boolean, name: String) {
        delegateItem.setFont(font, backup, name)
        typeface = font
        applyWatermark(false, watermarkType)
    }

    override fun onStrokeChanged(strokeType: Int) {
        // Stroke changes are only forwarded and trigger no watermark redraw.
        delegateItem.onStrokeChanged(strokeType)
    }

    override fun setAlpha(alpha: Int) {
        delegateItem.setAlpha(alpha)
        applyWatermark(false, watermarkType)
    }

    override fun setShadowRadius(radius: Float) {
        delegateItem.setShadowRadius(radius)
        applyWatermark(false, watermarkType)
    }

    override fun resetShadow() {
        delegateItem.resetShadow()
        applyWatermark(false, watermarkType)
    }

    override fun setShadowOffset(x: Float, y: Float) {
        delegateItem.setShadowOffset(x, y)
        applyWatermark(false, watermarkType)
    }

    override fun resetStroke() {
        delegateItem.resetStroke()
        applyWatermark(false, watermarkType)
    }

    override fun setBlur(intensity: Float, blur: Boolean) {
        delegateItem.setBlur(intensity, blur)
        applyWatermark(false, watermarkType)
    }

    override fun setOpacity(alpha: Int) {
        delegateItem.setOpacity(alpha)
        applyWatermark(false, watermarkType)
    }

    override fun setFlipped(flipped: Boolean) {
        // Flipping is forwarded without a watermark redraw, unlike the setters around it.
        delegateItem.setFlipped(flipped)
    }

    fun setBackgroundStyle(styleId: Int) {
        // A plain styled background uses layout type 2 with the given style id.
        delegateItem.getTextAttrib().setLayoutType(2)
        delegateItem.getTextAttrib().setStyleId(styleId)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    fun setBackgroundAlpha(alpha: Int) {
        delegateItem.getTextAttrib().setBackgroundAlpha(alpha)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    /** Corner radius of the background, in percent of half its shorter side (what the render reads). */
    fun setBackgroundRadius(radius: Int) {
        delegateItem.getTextAttrib().setCornerRadiusPercent(radius)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    /** A pattern background: layout type 1 with the pattern group and position the render decodes. */
    fun setPatternBackground(pattern: Int, position: Int) {
        delegateItem.getTextAttrib().setLayoutType(1)
        // Type id 2 and the pattern as style id go with layout type 1, and the position is stored
        // as a float in the attrib's size ratio field.
        delegateItem.getTextAttrib().setTypeId(2)
        delegateItem.getTextAttrib().setStyleId(pattern)
        delegateItem.getTextAttrib().setSizeRatio(position.toFloat())
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    /** Full-frame backgrounds (bgType 1) are stretched to fit; the others are tiled. */
    fun setBgTypeFlag(fullFrame: Boolean) {
        // true is stored as 1 and false as 0.
        delegateItem.getTextAttrib().setFromFileFlag(if (fullFrame) 1 else 0)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    fun setBitmapSize(sizeX: Int, sizeY: Int) {
        // The tile size goes into the attrib along with fixed layout type 1 and style id 1.
        delegateItem.getTextAttrib().setTileX(sizeX)
        delegateItem.getTextAttrib().setTileY(sizeY)
        delegateItem.getTextAttrib().setLayoutType(1)
        delegateItem.getTextAttrib().setStyleId(1)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    fun setBackgroundImage(path: String, layoutType: Int, styleId: Int, bgPkgId: String, cache: Boolean) {
        // A layout type other than 1 sets background mode 1 with the background disabled, and type
        // 1 sets mode 0 with it enabled.
        if (layoutType != 1) {
            delegateItem.getTextAttrib().setBackgroundMode(1)
            delegateItem.getTextAttrib().setBackgroundEnabled(false)
        } else {
            delegateItem.getTextAttrib().setBackgroundMode(0)
            delegateItem.getTextAttrib().setBackgroundEnabled(true)
        }

        // With cache set, the image is copied first and the cached path used; if the copy returns
        // an empty string, the original path is kept.
        if (cache) {
            val cachedPath = copyToCache(watermarkType, path)
            delegateItem.getTextAttrib().setBackgroundImage(if (cachedPath.isEmpty()) path else cachedPath)
        } else {
            delegateItem.getTextAttrib().setBackgroundImage(path)
        }

        // The attrib's layout type is set to 3 whatever layoutType was passed. styleId goes to the
        // background index, while the style id itself is fixed at 1.
        delegateItem.getTextAttrib().setLayoutType(3)
        delegateItem.getTextAttrib().setBackgroundIndex(styleId)
        delegateItem.getTextAttrib().setBackgroundPkgId(bgPkgId)
        delegateItem.getTextAttrib().setStyleId(1)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    fun clearBackground() {
        // The cached background bitmap is dropped before the attrib switches to layout type 2 and
        // style id 2.
        bgBitmap = null
        delegateItem.getTextAttrib().setLayoutType(2)
        delegateItem.getTextAttrib().setStyleId(2)
        delegateItem.getTextAttrib().apply()
        applyWatermark(false, watermarkType)
    }

    // Copies the image into the watermark cache folder; returns "" when copying fails.
    fun copyToCache(watermarkType: Int, sourcePath: String): String {
        return try {
            val sourceFile = File(sourcePath)
            // There is one file per watermark type: type 5 gives backgroundDir followed by
            // "5.png", so backgroundDir must end with a separator. overwrite = true replaces an
            // earlier background of the same type.
            val targetPath = "${WaterMarkViewModel.backgroundDir}$watermarkType.png"
            try {
                // Errors from creating the folder are swallowed, and an IOException from the copy
                // below returns an empty string.
                File(WaterMarkViewModel.backgroundDir).mkdirs()
            } catch (e: Exception) {
            }
            sourceFile.copyTo(File(targetPath), overwrite = true)
            targetPath
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }
}
