/*
 * Parses a color string with Color.parseColor, returning the given default whenever parsing
 * throws.
 */
package com.bravonex.app.utils

import android.graphics.Color

object ColorParser {
    @JvmStatic
    fun parseColorOrDefault(color: String, defaultColor: Int): Int {
        return try {
            Color.parseColor(color)
        } catch (e: Exception) {
            defaultColor
        }
    }
}
