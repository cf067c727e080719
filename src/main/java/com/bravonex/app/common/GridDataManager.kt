/*
 * An empty id returns null without any lookup. A layout counts as in-app when it is priced above 0
 * or flagged premium.
 */
package com.bravonex.app.common

import com.bravonex.app.grids.GridItemInfo

/** Looks grid layouts up by id for the home templates, and tells which are sold in-app. */
object GridDataManager {
    fun getGridItemInfoById(id: String): GridItemInfo? = if (id.isEmpty()) null else GridInfoManager.getGridItemInfo(id)

    fun isIap(info: GridItemInfo): Boolean = info.price > 0 || info.isPremiumLayout
}
