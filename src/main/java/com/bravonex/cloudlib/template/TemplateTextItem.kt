/*
 * Holds one stored text layer's settings and turns them into the editor's TextTemplate. The alpha
 * lives in textAlpha beside textColor and is joined into one colour only on conversion.
 */
package com.bravonex.cloudlib.template

import android.graphics.Color
import android.graphics.Typeface
import com.bravonex.baselib.grid.TextSelection

/**
 * A text of a grid template (or of a restored draft): centre and scale in percent, colours with
 * the alpha kept apart, shadow, font and coloured ranges.
 */
class TemplateTextItem {
    var tag: String = ""
    var content: String? = null
    var styleIndex: Int = 0
    var fontName: String? = null
    var displayName: String? = null
    /**
     * Transient on the JVM field, so serializers that skip transient fields leave the loaded font
     * out. toTextTemplate hands it on by reference.
     */
    @Transient var typeface: Typeface? = null
    var textColor: Int = Color.WHITE
    var textAlpha: Int = 255
    var borderColor: Int = 0
    var borderWidth: Float = 0f
    var textSize: Int = 37
    var rotation: Float = 0f
    var alignment: Int = 2
    var centerX: Float = 0f
    var centerY: Float = 0f
    var scale: Float = 100f
    var rawScale: Float = 100f
    var backgroundColor: Int = 0
    var hasShadow: Boolean = false
    var shadowBlur: Float = 0f
    var shadowDx: Float = 0f
    var shadowDy: Float = 0f
    var shadowColor: Int = 0
    var selectionRanges: ArrayList<TextSelection>? = null
    var viewIndex: Int = 0

    /** The same text as a layer the editor builds: alpha folded into the colour, centre and scale as percents. */
    fun toTextTemplate(): TextTemplate = TextTemplate().also {
        it.text = content
        it.style = styleIndex
        // The colour's own alpha is dropped: textColor 0xFFFF0000 with textAlpha 128 becomes
        // 0x80FF0000.
        it.textColor = Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
        it.backgroundColor = backgroundColor
        it.borderColor = borderColor
        it.shadowEnabled = hasShadow
        it.shadowRadius = shadowBlur
        it.shadowDx = shadowDx
        it.shadowDy = shadowDy
        it.shadowColor = shadowColor
        it.alignment = alignment
        it.fontName = fontName
        it.typeface = typeface
        it.xPercent = centerX
        it.yPercent = centerY
        it.angle = rotation
        // The layer's size comes from scale, which is 100 by default and replaces TextTemplate's
        // own default of -1.
        it.sizePercent = scale
        it.layerIndex = viewIndex
        it.textSize = textSize.toFloat()
    }
}
