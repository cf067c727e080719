/*
 * Wraps a mutable list of grid items and iterates over it; the lookups return the first match or
 * null.
 */
package com.bravonex.app.grids

open class GridItemList(val items: MutableList<GridItemInfo>) : Iterable<GridItemInfo> {
    override fun iterator(): Iterator<GridItemInfo> = items.iterator()

    val count: Int
        get() = items.size

    val gridItems: List<GridItemInfo>
        get() = items

    /**
     * The argument is checked against both id and pkgName, and the first item matching either
     * wins.
     */
    fun getGridItem(id: String?): GridItemInfo? = items.firstOrNull { it.id == id || it.pkgName == id }

    fun findItem(id: String?): GridItemInfo? = getGridItem(id)

    fun findByPackageName(pkgName: String): GridItemInfo? = items.firstOrNull { it.pkgName == pkgName }
}
