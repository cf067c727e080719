/*
 * Plain mutable holder for one editor text layer. TemplateTextItem.toTextTemplate sets part of its
 * fields, and the rest keep the defaults given here.
 */
package com.bravonex.cloudlib.template

import android.graphics.Typeface

/**
 * One text layer of a template as the editor places it: position and size in percent of the
 * canvas, style, colours, shadow and font.
 */
class TextTemplate {
    var text: String? = null
    var style: Int = 0
    var textColor: Int = 0xffffffff.toInt()
    var backgroundColor: Int = 0
    var borderColor: Int = 0
    var flipX: Boolean = false
    var letterSpacing: Float = 0f
    var maxLines: Int = 1
    var shadowEnabled: Boolean = false
    var shadowRadius: Float = 0f
    var shadowDx: Float = 0f
    var shadowDy: Float = 0f
    var shadowColor: Int = 0
    var alignment: Int = 2
    var styleFlags: Int = 0
    var locked: Boolean = false
    var fontName: String? = null
    var fontDir: String? = null
    /**
     * Transient, so serializers that skip transient fields leave the loaded font out of a saved
     * layer.
     */
    @Transient var typeface: Typeface? = null
    var fontIndex: Int = -1
    var fontPath: String? = null
    /**
     * A value of 50 on both axes puts a new layer at the canvas centre.
     */
    var xPercent: Float = 50f
    var yPercent: Float = 50f
    var angle: Float = 0f
    /**
     * Stays -1 until set; toTextTemplate overwrites it with the item's scale.
     */
    var sizePercent: Float = -1f
    var centerAnchored: Boolean = true
    var layerIndex: Int = 0
    var textSize: Float = 30f
    var editorAlign: Int = 1
    var zoom: Float = 1f
}
