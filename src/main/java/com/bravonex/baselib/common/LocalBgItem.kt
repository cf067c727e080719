/*
 * Describes one selectable background entry with its package and item ids, a thumbnail and a
 * pattern resource, an optional border and a name, and compares entries by value across all six
 * fields.
 */
package com.bravonex.baselib.common

/**
 * border is a var but feeds equals and hashCode, so changing it on an item already stored in a
 * hash-based collection leaves that item under its old hash.
 */
class LocalBgItem(
    val packageId: Int, val itemId: Int,
    val thumbId: Int, val patternResId: Int,
    var border: BgBorder? = null,
    val name: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalBgItem) return false
        return packageId == other.packageId && itemId == other.itemId &&
                thumbId == other.thumbId && patternResId == other.patternResId &&
                border == other.border && name == other.name
    }

    override fun hashCode(): Int {
        var result = packageId
        result = 31 * result + itemId
        result = 31 * result + thumbId
        result = 31 * result + patternResId
        // A missing border adds 0, so equals and hashCode still agree when border is null.
        result = 31 * result + (border?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "LocalBgItem(packageId=$packageId, itemId=$itemId, thumbId=$thumbId, " +
                "patternResId=$patternResId, border=$border, name=$name)"
    }

}
