/*
 * Wraps LayoutResourcesViewModel for the editor: lookups, per-count lists, flags and stored cell
 * layouts all go to it. getGridGroup copies the list it gets, while getGridItems returns the
 * loaded list itself. isBuiltinPackage tests PACK_SHAPE, while isBuiltIn tests BASIC_SHAPE or the
 * placeholder. The only thing this object builds itself is the placeholder's cell layout.
 */
package com.bravonex.app.common

import android.content.Context
import androidx.lifecycle.LiveData
import com.bravonex.app.cloud.layouts.CloudLayoutData
import com.bravonex.app.grids.GridItemGroup
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridItemList
import com.bravonex.app.grids.GridType
import com.bravonex.app.release.CollageLayoutGenerator
import com.bravonex.app.release.GridShape
import com.bravonex.app.release.ImageContainer
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.app.release.gridtemplate.config.CustomLayoutInfo

/** The editor's view of the loaded layouts: groups per photo count, defaults, unlocks and custom cell layouts. */
object GridItemRepository {
    /**
     * This is the placeholder package name that getLayout and isBuiltIn match. LayoutPackLoader
     * writes the same literal.
     */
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

    /**
     * Looks up by map key only, unlike GridInfoManager.getGridItemInfo, which also tries layout
     * names.
     */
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

    /**
     * A pack's cell layout. The default package has no layout data in the app: it stands for the
     * app's own plain grid of the current photo count (CollageLayoutGenerator's cells), each cell a
     * square of its shorter side at its centre, unrotated, with no mask file (BitmapLoader draws an
     * empty mask path as an opaque square).
     */
    @JvmStatic
    fun getLayout(layoutPackage: String): CustomGridLayout? = LayoutResourcesViewModel.getCustomGridLayout(layoutPackage)
        ?: if (layoutPackage == DEFAULT_LAYOUT_PKG) defaultLayout(ImageContainer.getInstance().images?.size ?: 0) else null

    /**
     * getLayout reaches this only when nothing is stored under DEFAULT_LAYOUT_PKG. The result is
     * rebuilt on every call and never stored. With no photos in ImageContainer the count is 0, so
     * the result is null.
     */
    private fun defaultLayout(count: Int): CustomGridLayout? {
        if (count == 0) return null
        // splitRegions is protected: read through a subclass.
        val grid = object : CollageLayoutGenerator(count) { val regions: List<GridShape> = splitRegions(0) }
        val cells = grid.regions.map {
            // For example, a cell at 0,0 that is 50 by 100 gives side 50, scale 0.5 and centre
            // (0.25, 0.5).
            val side = minOf(it.shapeWidth, it.shapeHeight)
            CustomLayoutInfo(length = side, angle = 0f, scale = side / 100f,
                center = arrayListOf((it.shapeX + it.shapeWidth / 2f) / 100f, (it.shapeY + it.shapeHeight / 2f) / 100f))
        }
        // The size of 100 by 100 matches the divisions by 100 above.
        return CustomGridLayout(size = arrayListOf(100, 100), customLayout = ArrayList(cells))
    }

    @JvmStatic
    fun putLayout(layoutPackage: String, layout: CustomGridLayout) = LayoutResourcesViewModel.setCustomGridLayout(layoutPackage, layout)

    /** True for the default placeholder and the plain grids; shape packs and custom layouts need a mask. */
    @JvmStatic
    fun isBuiltIn(layoutPackage: String?): Boolean =
        layoutPackage == DEFAULT_LAYOUT_PKG ||
            LayoutResourcesViewModel.getGridItemsMap()[layoutPackage]?.type == GridType.BASIC_SHAPE.value
}
