/*
 * Holds one promoted layout's name, optional grid item and preview drawable id.
 */
package com.bravonex.app.newhome.cards

import com.bravonex.app.grids.GridItemInfo

data class PromoteLayoutInfo(
        val name: String = "",
        val gridItemInfo: GridItemInfo? = null,
        val previewResourceId: Int = 0)
