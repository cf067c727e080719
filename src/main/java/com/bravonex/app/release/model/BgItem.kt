/*
 * Sealed background state with one case, which pairs a private type with resource info.
 */
package com.bravonex.app.release.model

import com.bravonex.app.resources.bg.BackgroundResourcesInfo

sealed class BgItem{
    class BgInfoItem(private val type: Int, val info: BackgroundResourcesInfo) : BgItem()
}
