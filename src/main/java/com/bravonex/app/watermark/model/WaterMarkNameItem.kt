/*
 * Implements a text watermark that wraps another WatermarkItem. Watermark info, mode and reload
 * requests are forwarded to the wrapped item, while text, font, style and transform come from a
 * TextAttrib passed to applyAttrib. applyText builds the shown string from the wrapped item's mode
 * and pushes it into the layout and into the attrib. jitterPosition clears the transform and moves
 * the text near a fixed ratio point with a random horizontal shift. textAttrib starts null, so the
 * first applyAttrib attaches attribListener as the change callback and each later one inherits the
 * previous attrib's callback.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.text.Layout
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.release.FontManager
import com.bravonex.app.release.ReloadListener
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.release.checkInParent
import com.bravonex.app.release.text.TextModeConstants
import com.bravonex.app.watermark.config.ItemIds
import com.bravonex.app.watermark.config.WatermarkNames
import com.bravonex.baselib.watermark.WatermarkInfo

class WaterMarkNameItem(
    context: Context?,
    private val waterMarkItem: WatermarkItem
) : TextItem(context), ReloadListener {

    var watermarkText: String = ""
    /**
     * Becomes the change callback only for the first attrib applied, while textAttrib is still
     * null.
     */
    private var attribListener: ((WatermarkAttrib) -> Unit)? = null

    /**
     * These are fractions of the item's width and height that jitterPosition centres the text on:
     * horizontally in the middle and 40% of the height down.
     */
    private var horizontalRatio: Float = 0.5f
    private var verticalRatio: Float = 0.4f

    init {
        // Starts null so that applyAttrib treats the first attrib it receives as having no earlier
        // callback to inherit.
        textAttrib = null
    }

    private var panelHeight = 0

    /** Keeps the height of the watermark panel shown over the photo view while the item is added. */
    fun setPanelHeight(height: Int) {
        panelHeight = height
    }

    fun setAttribListener(listener: ((WatermarkAttrib) -> Unit)?) {
        this.attribListener = listener
    }

    override fun setWatermarkInfo(info: WatermarkInfo) {
        waterMarkItem.setInfo(info)
    }

    /**
     * Mode and info always come from the wrapped item, so applyText's choice of decoration follows
     * that item's type.
     */
    override fun getWatermarkMode(): Int = waterMarkItem.watermarkType

    override fun getWatermarkInfo(): WatermarkInfo? = waterMarkItem.getInfoValue()

    fun applyText(text: String) {
        val watermarkType = getWatermarkMode()
        // In the legacy default mode, empty input shows the brand name and other input gets the
        // suffix appended. The special mode does the same with the multiline name, and every other
        // mode shows the text as given.
        val newText = when {
            watermarkType == ItemIds.legacyDefaultId -> if (text.isEmpty()) {
                WatermarkNames.brandName
            } else {
                "$text${WatermarkNames.suffix}"
            }
            watermarkType == ItemIds.specialId -> if (text.isEmpty()) {
                WatermarkNames.brandName
            } else {
                "$text${WatermarkNames.multilineName}"
            }
            else -> text
        }

        updateText(newText)
        // The attrib keeps the raw input, while the layout shows the decorated newText.
        textAttrib?.setText(text)
        textAttrib?.apply()
        updateLayout()

        // Only the special mode is re-centred after the layout update; other modes keep their
        // alignment.
        if (getWatermarkMode() == ItemIds.specialId) {
            setAlignment(Layout.Alignment.ALIGN_CENTER)
        }
    }

    fun jitterPosition() {
        val textWidth = getTextWidth()
        val textHeight = getTextHeight()

        // Reset transforms
        setOffsetX(0f)
        // Offsets, rotation and skew are zeroed first, so the x and y computed below are applied
        // from a clean transform.
        setOffsetY(0f)
        setRotation(0f)
        setSkew(0f)

        // Calculate random horizontal offset
        val maxOffset = (getWidth() * 0.4).toInt()
        val randomOffset = (Math.random() * (if (Math.random() > 0.5) maxOffset else -maxOffset)).toInt()

        // Move to ratio position
        val x = (horizontalRatio * getWidth()) - (textWidth / 2) + randomOffset
        val y = (verticalRatio * getHeight()) - (textHeight / 2)
        moveBy(x, y)
    }

    // No style id of their own is known for name watermarks: the attrib's, as for any text.
    override fun getTextStyleId(): Int = super.getTextStyleId()

    override fun applyAttrib(
        context: Context,
        attrib: TextAttrib,
        updateSize: Boolean,
        updateTransform: Boolean,
        updateStyle: Boolean
    ) {
        // beginUpdate is called on both the current and the incoming attrib before any field is
        // changed.
        textAttrib?.beginUpdate()
        attrib.beginUpdate()

        text = attrib.text
        typeface = FontManager.getTypeface(attrib.getFontName())
        setFont(typeface, true, attrib.getFontName())
        textLayer = attrib.getTextLayer()
        setColor(attrib.textColor)
        textSize = attrib.textSize
        strokeWidth = attrib.getStrokeWidth()
        spacing = attrib.spacing
        // The !! means a null shadow radius, italic flag, link type or stroke or shadow value in
        // the attrib throws instead of being skipped.
        shadowRadius = attrib.getShadowRadius()!!
        italic = attrib.isItalic()!!
        setAlignmentType(attrib.alignType)

        // Align types 1, 2 and 3 map to normal, centre and opposite; any other value leaves align
        // as it was.
        when (attrib.alignType) {
            1 -> align = Layout.Alignment.ALIGN_NORMAL
            2 -> align = Layout.Alignment.ALIGN_CENTER
            3 -> align = Layout.Alignment.ALIGN_OPPOSITE
        }

        // Position and rotation move by their difference from the current values, so the item ends
        // at the attrib's absolute position and angle. Scale is matched too unless updateTransform
        // is set; for example, attrib scale 3 over base scale 2 scales by 1.5.
        if (updateSize) {
            if (!updateTransform) {
                scaleBy(attrib.scale / getBaseScale())
            }
            moveBy(attrib.positionX - getOffsetX(), attrib.positionY - getOffsetY())
            rotateBy(attrib.rotation - getRotation())
        }

        // Link, stroke, shadow, edit mode and padding are copied only when updateStyle is set.
        if (updateStyle) {
            linkType = attrib.getLinkType()!!
            strokeColor = attrib.getStrokeColor()!!
            strokeAlpha = attrib.getStrokeAlpha()!!
            shadowColor = attrib.getShadowColor()!!
            linkedText = attrib.getLinkedText()
            setEditMode(attrib.getEditMode())
            shadowEnabled = attrib.isShadowEnabled()
            padding = attrib.getPadding()
        }

        // The callback stays with the item: the previous attrib's callback passes to the new one,
        // and attribListener is used only when no attrib was set before.
        if (textAttrib != null) {
            attrib.setOnChanged(textAttrib?.getOnChanged())
        } else {
            attrib.setOnChanged(attribListener)
        }

        textAttrib = attrib
        updateBounds()
        refreshLayout()
        setItalic(italic)

        textAttrib?.endUpdate()
        attrib.endUpdate()

        // After the update, the out-of-bounds state is passed to checkInParent.
        checkInParent(this, isOutOfBounds())
    }

    override fun onStrokeChanged(strokeType: Int) {
    }

    override fun onReload() {
        waterMarkItem.onReload()
    }

    override fun copy(context: Context): WaterMarkNameItem {
        // The wrapped item is copied as well, so the new name item forwards info and mode to its
        // own WatermarkItem.
        val copiedWatermark = waterMarkItem.copy(context)
        val copiedItem = WaterMarkNameItem(context, copiedWatermark)
        copyTo(context, copiedItem)
        copiedItem.watermarkText = watermarkText
        copiedItem.attribListener = attribListener
        // The copy receives the same TextAttrib object, not a duplicate, so attrib changes made
        // through either item reach both.
        copiedItem.textAttrib = textAttrib
        return copiedItem
    }

    /**
     * Loading a draft returns this item unchanged, and toDraftJson below writes nothing.
     */
    override fun draftFromJson(obj: JsonObject): WaterMarkNameItem = this

    override fun toDraftJson(out: JsonWriter) {
    }
}
