/*
 * Provides static helpers for parsing comma-separated integers and for comparing strings while
 * treating null as unequal.
 */
package com.bravonex.baselib.util

class StringUtils {
    companion object {
        @JvmStatic
        fun parseIntArray(input: String): IntArray {
            val trimmed = input.trim()
            if (trimmed.isEmpty()) return IntArray(0)
            // " 1, 2 ,3" becomes [1, 2, 3], but "1,,2" throws NumberFormatException on the empty
            // part.
            val parts = trimmed.split(",")
            return IntArray(parts.size) { index ->
                parts[index].trim().toInt()
            }
        }

        @JvmStatic
        fun isEqualNonNull(s1: String?, s2: String?): Boolean {
            // Two nulls compare as unequal here.
            return s1 != null && s2 != null && s1 == s2
        }
    }
}
