/*
 * Indexes for one layout pack: items by name and by layout, lists by count and by stretch. Each
 * instance gets its own empty maps.
 */
package com.bravonex.app.grids

data class GridPack(
    val itemsByName: MutableMap<String, GridItemInfo> = HashMap(),
    val layoutsByCount: MutableMap<Int, GridItemList> = HashMap(),
    val layoutsByStretch: MutableMap<Int, GridItemList> = HashMap(),
    val itemsByLayout: MutableMap<String, GridItemInfo> = HashMap(),
    val packKey: String = ""
)
