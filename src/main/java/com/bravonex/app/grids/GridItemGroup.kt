/*
 * A GridItemList under another type name, adding no behaviour of its own.
 */
package com.bravonex.app.grids

class GridItemGroup(items: MutableList<GridItemInfo>) : GridItemList(items)
