/*
 * Rows of a layout list: either a titled header or an image item backed by grid or material info,
 * each tagged with a LayoutStyle.
 */
package com.bravonex.app.release.model

import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridType
import com.bravonex.baselib.resources.ResourceLockUtils

sealed class LayoutItem {

    class HeaderItem constructor(
        val title: String,
        val type: LayoutStyle = LayoutStyle.HeaderViewType,
        private var subType: LayoutStyle = LayoutStyle.ClassicStyle
    ) : LayoutItem()

    /**
     * For premium, gridItemInfo is checked first; when it is null, materialInfo decides, and with
     * neither the item is not premium.
     */
    class ImageItem constructor(
        val gridItemInfo: GridItemInfo?,
        val materialInfo: MaterialLayoutInfo?,
        val type: LayoutStyle = LayoutStyle.ImageViewType,
        var subType: LayoutStyle = LayoutStyle.ClassicStyle
    ) : LayoutItem() {
        var progress = 0
        var selected = false
        /** True while the item's package downloads (its download bar shows). */
        @get:JvmName("isDownloading")
        var loading = false
        /** A paid layout (paid value type) or a subscription pack. */
        val premium: Boolean
            get() = gridItemInfo?.let { ResourceLockUtils.isPaidValueType(it.valueType) }
                ?: materialInfo?.let { ResourceLockUtils.isSubscriptionResource(it) } ?: false
        /**
         * Falls back to the custom-shape pack value when there is no grid info.
         */
        fun getPackValue(): Int = gridItemInfo?.getGridTypeValue() ?: GridType.PACK_CUSTOM_SHAPE.value
    }
}
