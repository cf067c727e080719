package com.bravonex.app.common

import com.bravonex.app.grids.GridItemInfo

/** The layouts the editor knows, read from the layout packs that LayoutResourcesViewModel has loaded. */
object GridInfoManager {
    /** Every loaded layout, keyed by package name (or id when it has none). */
    val gridItems: Map<String, GridItemInfo>
        get() = LayoutResourcesViewModel.getGridItemsMap()

    /** The layout with this package name or layout name; null while it is not loaded. */
    @JvmStatic
    fun getGridItemInfo(id: String): GridItemInfo? =
        gridItems[id] ?: LayoutResourcesViewModel.getGridInfoByLayoutName(id)

    /**
     * The pack a layout is sold in: for "pack/2/2photos_c" the item of "pack" when it is loaded,
     * otherwise the layout itself.
     */
    @JvmStatic
    fun getPackGridItem(info: GridItemInfo): GridItemInfo =
        gridItems[info.key.substringBefore('/')] ?: info
}
