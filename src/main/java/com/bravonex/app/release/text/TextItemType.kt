/*
 * Exposes the two text item types as @JvmStatic functions, so Java code calls them directly on the
 * class.
 */
package com.bravonex.app.release.text

import com.bravonex.app.release.ItemType

/** The item types that mark where a text item came from: the text history or a text style. */
object TextItemType {
    @JvmStatic
    fun getHistoryType(): ItemType = ItemType.TextHistoryType

    @JvmStatic
    fun getStyleType(): ItemType = ItemType.TextStyleType
}
