/*
 * Identifies a font by name alone: equals, hashCode and toString use only fontName, and
 * downloadUrl is rebuilt from fontName on every read.
 */
package com.bravonex.app.release.gridtemplate.config

class TextFontData {

    val downloadUrl: String
        get() = "https://cdn.example/fonts/$fontName.ttf"

    var fontName: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextFontData) return false

        if (fontName != other.fontName) return false

        return true
    }

    override fun hashCode(): Int {
        // A null name hashes to 0.
        return fontName?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "TextFontData(fontName=$fontName)"
    }

}
