/*
 * Pairs a color with an Int range and a validity flag; equals and hashCode cover all three, so
 * selections differing only in validData are unequal.
 */
package com.bravonex.baselib.grid

class TextSelection(
        val color: Int,
        val range: Pair<Int,Int>,
        private var validData: Boolean ) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is TextSelection
                && color == other.color
                && range == other.range
                && validData == other.validData
    }

    override fun hashCode(): Int {
        var result = color
        result = 31 * result + range.hashCode()
        // validData folds in as 1 or 0.
        result = 31 * result + if (validData) 1 else 0
        return result
    }

    override fun toString(): String {
        return "TextSelectionColor(color=$color, range=$range, validData=$validData)"
    }
}
