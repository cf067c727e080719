/*
 * Converts strings into Android color ints and typed pairs, giving back a caller's default or null
 * for missing or unparseable input. The object keeps single default instances, so
 * getDefaultTemplate returns the same BackgroundHistory to every caller.
 */
package com.bravonex.app.release.gridtemplate.config

import android.graphics.Color
import com.bravonex.baselib.grid.TextSelection

internal object GridValueParser {

    private val defaultShadow = EnhanceValueDic(0f, 0f, 0f, 0f, 0f, 0f)
    private val defaultStroke = FxValueDic()
    private val defaultRange = TextSelection(0, Pair(0, 0), false)
    private val defaultTemplate = BackgroundHistory()

    fun getDefaultTemplate(): BackgroundHistory = defaultTemplate

    // Parses "r g b a" with components in 0..1; falls back to defaultColor unless exactly four are given
    fun parseColor(colorStr: String?, defaultColor: Int): Int {
        if (colorStr == null) return defaultColor
        val rgb = IntArray(4)
        val colors = colorStr.split(" ")
        for ((index, value) in colors.withIndex()) {
            // Each component is scaled from 0..1 to 0..255 and truncated, e.g. "1 0 0 0.5" gives
            // red 255 and alpha 127; a non-numeric component throws here.
            rgb[index] = (value.toFloat() * 255).toInt()
        }

        return if (colors.size == rgb.size) {
            Color.argb(rgb[3], rgb[0], rgb[1], rgb[2])
        } else {
            defaultColor
        }
    }

    fun parseHexColor(colorStr: String?, defaultColor: Int): Int {
        if (colorStr == null) return defaultColor
        // Only the prefix is stripped, so "0xFF00FF00" becomes "FF00FF00": alpha 255, red 0, green
        // 255, blue 0.
        val colorHex = if (colorStr.uppercase().contains("0X")) colorStr.uppercase().replace("0X", "") else colorStr
        try {
            val hexInt = Integer.parseUnsignedInt(colorHex, 16)
            return Color.argb(Color.alpha(hexInt), Color.red(hexInt), Color.green(hexInt), Color.blue(hexInt))
        } catch (e: Exception) {

        }
        return defaultColor
    }

    /**
     * Braces are dropped and the text is split on commas, so "{1.5, 2}" with type "Float" yields
     * Pair(1.5f, 2f); only the first two values are used.
     */
    fun <T> parsePair(pair: String?, type: String): Pair<T, T>? {
        if (pair == null) return null
        try {
            val noRawString = pair.replace("}", "").replace("{", "")
            val pairs = noRawString.split(",")

            val pairN = ArrayList<Any>()
            val typeStr = type.lowercase()
            for (p in pairs) {
                val tmp = p.trim()
                when {
                    typeStr.contains("float") -> {
                        pairN.add(tmp.toFloat())
                    }
                    typeStr.contains("double") -> {
                        pairN.add(tmp.toDouble())
                    }
                    typeStr.contains("int") -> {
                        pairN.add(tmp.toInt())
                    }
                    typeStr.contains("long") -> {
                        pairN.add(tmp.toLong())
                    }
                }
            }

            // A type matching none of the branches leaves the list empty, so this index throws and
            // the method returns null.
            return Pair(pairN[0] as T, pairN[1] as T)
        } catch (e: Exception) {
        }
        return null
    }
}
