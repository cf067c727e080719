package com.bravonex.app.common

import android.content.Context
import androidx.lifecycle.LiveData
import com.bravonex.app.cloud.layouts.CloudLayoutData
import com.bravonex.app.grids.GridItemGroup
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridItemList
import com.bravonex.app.grids.GridType
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout

/** The editor's view of the loaded layouts: groups per photo count, defaults, unlocks and custom cell layouts. */
object GridItemRepository {
    private const val DEFAULT_LAYOUT_PKG = "DEFAULT_LAYOUT_PKG"

    @JvmStatic
    fun getCloudLayouts(): LiveData<List<CloudLayoutData>> = LayoutResourcesViewModel.cloudLayoutsLiveData

    @JvmStatic
    fun loadCloudLayouts(context: Context) = LayoutResourcesViewModel.loadCloudLayouts(context)

    /** Layouts for [count] photos; mode 0 lists them by count, 1 by stretch. */
    @JvmStatic
    fun getGridGroup(mode: Int, count: Int): GridItemGroup =
        GridItemGroup(LayoutResourcesViewModel.getGridLayouts(mode, count).items.toMutableList())

    /** Layouts for [count] photos as the panels list them; mode as in getGridGroup. */
    @JvmStatic
    fun getGridItems(mode: Int, count: Int): GridItemList = LayoutResourcesViewModel.getGridLayouts(mode, count)

    @JvmStatic
    fun hasGridItem(layoutId: String?): Boolean = LayoutResourcesViewModel.getGridItemsMap().containsKey(layoutId)

    /** Each finished (re)load of the layout packs. */
    @JvmStatic
    fun getGridInfoLiveData(): LiveData<LayoutResult> = LayoutResourcesViewModel.resultLiveData

    /** True for a layout of the app's own premium shape packs (PACK_SHAPE). */
    @JvmStatic
    fun isBuiltinPackage(layoutPackage: String?): Boolean =
        LayoutResourcesViewModel.getGridItemsMap()[layoutPackage]?.type == GridType.PACK_SHAPE.value

    @JvmStatic
    fun getDefaultItem(mode: Int, count: Int): GridItemInfo? = LayoutResourcesViewModel.getDefaultGridItem(mode, count)

    @JvmStatic
    fun resolve(info: GridItemInfo): GridItemInfo = LayoutResourcesViewModel.resolveGridItemInfo(info)

    @JvmStatic
    fun setUnlocked(layoutId: String, unlocked: Boolean) = LayoutResourcesViewModel.setLayoutFlag(layoutId, unlocked)

    @JvmStatic
    fun getLayout(layoutPackage: String): CustomGridLayout? = LayoutResourcesViewModel.getCustomGridLayout(layoutPackage)

    @JvmStatic
    fun putLayout(layoutPackage: String, layout: CustomGridLayout) = LayoutResourcesViewModel.setCustomGridLayout(layoutPackage, layout)

    /** True for the default placeholder and the plain grids; shape packs and custom layouts need a mask. */
    @JvmStatic
    fun isBuiltIn(layoutPackage: String?): Boolean =
        layoutPackage == DEFAULT_LAYOUT_PKG ||
            LayoutResourcesViewModel.getGridItemsMap()[layoutPackage]?.type == GridType.BASIC_SHAPE.value
}
