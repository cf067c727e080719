/*
 * Data-class wrapper of a tag string: tags with equal strings are equal and hash alike, so they
 * work as map keys.
 */
package com.bravonex.font

/** Four-letter tag of an OpenType table, used as the key of the font's table directory. */
data class TableTag(val tag: String) {
    companion object {
        @JvmStatic fun fromString(tag: String) = TableTag(tag)

        /** Pseudo tag of the header block before the tables (offset 0). */
        @JvmStatic fun file() = TableTag("\u0000file")

        @JvmStatic fun name() = TableTag("name")

        /**
         * Same tag as name(), so both find the same entry.
         */
        @JvmStatic fun nameTable() = name()
    }
}
