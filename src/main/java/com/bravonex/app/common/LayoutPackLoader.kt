/*
 * Walks the resource table off the main thread and sorts each entry into the plain or the shape
 * pack by its package path. Each entry is indexed by package, by name and by photo count. It also
 * goes into a stretch list when LayoutResourcesViewModel names it a stretch layout. The caller
 * awaits the Deferred to get both packs.
 */
package com.bravonex.app.common

import android.content.Context
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridItemList
import com.bravonex.app.grids.GridPack
import com.bravonex.app.grids.GridType
import com.bravonex.baselib.grid.GridResources
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Builds the two layout packs from the layout resource table: the first holds the plain grids,
 * the second the shape packs. Table names read "g<photo count>_<index>".
 */
class LayoutPackLoader {
    fun loadPacksAsync(context: Context): Deferred<Pair<GridPack?, GridPack?>> = GlobalScope.async(Dispatchers.IO) {
        val basic = GridPack(packKey = "basic")
        val shapes = GridPack(packKey = "shape")
        // Keys sort as text, so "g10_1" comes before "g2_1", and this order becomes the order of
        // the per-count lists.
        for ((name, pkg) in GridResources.resourcePaths.entries.sortedBy { it.key }) {
            // For example, "g3_2" loses its "g", keeps "3" before the '_' and counts 3 photos. A
            // name without a number in that place is skipped.
            val count = name.removePrefix("g").substringBefore('_').toIntOrNull() ?: continue
            val isShape = pkg.contains(".shape.")
            val type = if (isShape) GridType.PACK_SHAPE else GridType.BASIC_SHAPE
            val pack = if (isShape) shapes else basic
            // A package already in its pack keeps its first entry in sorted order.
            if (pack.itemsByName.containsKey(pkg)) continue
            val item = GridItemInfo(name, pkg, name, type.value, count)
            pack.itemsByName[pkg] = item
            pack.itemsByLayout[name] = item
            pack.layoutsByCount.getOrPut(count) { GridItemList(mutableListOf()) }.items.add(item)
            if (LayoutResourcesViewModel.isStretchLayout(name)) {
                pack.layoutsByStretch.getOrPut(count) { GridItemList(mutableListOf()) }.items.add(item)
            }
        }
        // A new collage starts on the placeholder package (getDefaultGridItem, the layout panel's
        // draft): each count's first plain grid stands under it too.
        for ((count, list) in basic.layoutsByCount) {
            list.items.firstOrNull { it.id == "g${count}_1" }?.let {
                // The copy goes at the end of that count's list in layoutsByCount only.
                list.items.add(GridItemInfo(it.id, "DEFAULT_LAYOUT_PKG", it.name, it.type, count))
            }
        }
        Pair(basic, shapes)
    }
}
