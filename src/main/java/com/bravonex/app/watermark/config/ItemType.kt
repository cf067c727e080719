/*
 * Closed set of item kinds, each carrying the integer code that ItemBase stores and matches in
 * getType.
 */
package com.bravonex.app.watermark.config

sealed class ItemType(val value: Int) {
    object Resource    : ItemType(0)
    object Image2      : ItemType(1)
    object Frame       : ItemType(2)
    object Animation2  : ItemType(3)
    object Overlay     : ItemType(4)
    object Logo        : ItemType(5)
    object Text        : ItemType(6)
    object Unknown     : ItemType(7)
}
