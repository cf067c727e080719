/*
 * Records eleven byte-coded text styling choices for a grid_text_save event. toString emits them
 * in a fixed key order that matches the constructor. equals and hashCode cover all eleven fields,
 * so equal choices compare and hash alike.
 */
package com.bravonex.app.infoc.gridplus

import com.bravonex.baselib.gridlog.BaseEvent

/**
 * 文字保存上报 grid_text_save。
 * 上报参数：curve、template、fonts、color、border、shadow、background、highlight、style、path、text_label。
 */
class TextSaveEvent(
    /** 文本弧度 */
    private val curve: Byte,
    /** 文本模板 */
    private val template: Byte,
    /** 字体 */
    private val fonts: Byte,
    /** 颜色 */
    private val color: Byte,
    /** 描边 */
    private val border: Byte,
    /** 文本阴影 */
    private val shadow: Byte,
    /** 背景色 */
    private val background: Byte,
    /** 高亮背景 */
    private val highlight: Byte,
    /** 风格样式 */
    private val style: Byte,
    /** 路径字体 */
    private val path: Byte,
    /** 文本标签 */
    private val textLabel: Byte
) : BaseEvent() {

    /**
     * Byte values are appended as signed decimals, so a code above 127 converted with toByte
     * appears as a negative number; text_label is the only key that differs from its property
     * name.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("curve=").append(curve)
        sb.append("&template=").append(template)
        sb.append("&fonts=").append(fonts)
        sb.append("&color=").append(color)
        sb.append("&border=").append(border)
        sb.append("&shadow=").append(shadow)
        sb.append("&background=").append(background)
        sb.append("&highlight=").append(highlight)
        sb.append("&style=").append(style)
        sb.append("&path=").append(path)
        sb.append("&text_label=").append(textLabel)
        return sb.toString()
    }

    override fun getEventName(): String = "grid_text_save"

    /**
     * Comparison is by value over every field; null and instances of other classes are never
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextSaveEvent) return false
        return curve == other.curve && template == other.template &&
            fonts == other.fonts && color == other.color && border == other.border &&
            shadow == other.shadow && background == other.background &&
            highlight == other.highlight && style == other.style &&
            path == other.path && textLabel == other.textLabel
    }

    /**
     * Curve 1 and template 2 give 33 after the second step; each later zero field only multiplies
     * the result by 31, and Int overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = curve.toInt()
        result = 31 * result + template.toInt()
        result = 31 * result + fonts.toInt()
        result = 31 * result + color.toInt()
        result = 31 * result + border.toInt()
        result = 31 * result + shadow.toInt()
        result = 31 * result + background.toInt()
        result = 31 * result + highlight.toInt()
        result = 31 * result + style.toInt()
        result = 31 * result + path.toInt()
        result = 31 * result + textLabel.toInt()
        return result
    }
}
