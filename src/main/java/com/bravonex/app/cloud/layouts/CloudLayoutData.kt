/*
 * Gson model of one server layout, with converters to and from the app's GridItemInfo.
 * gridItemInfo takes the nested layout's values first and falls back to the top-level id and
 * imageCount. fromGridItemInfo copies a GridItemInfo into a nested RepoLayoutInfo and returns an
 * all-default instance for null.
 */
package com.bravonex.app.cloud.layouts

import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.release.repo.RepoLayoutInfo
import com.google.gson.annotations.SerializedName

/** A grid layout served by the layout server: its package info and how many photos it holds. */
data class CloudLayoutData(
    @SerializedName("id") val id: String = "",
    @SerializedName("image_count") val imageCount: Int = 0,
    @SerializedName("layout") val layoutData: RepoLayoutInfo? = null
) {
    val gridItemInfo: GridItemInfo
        get() = GridItemInfo(layoutData?.id ?: id, layoutData?.pkgName ?: "", layoutData?.name ?: "",
            layoutData?.type ?: 0, layoutData?.layoutCount ?: imageCount)

    companion object {
        @JvmStatic
        fun fromGridItemInfo(info: GridItemInfo?): CloudLayoutData {
            if (info == null) return CloudLayoutData()
            val repo = RepoLayoutInfo(
                banner = info.banner, icon = info.icon, id = info.id, name = info.name, path = info.path,
                pkgName = info.pkgName ?: "", preview = info.preview, productId = info.productId,
                version = info.version, layoutCount = info.layoutCount
            )
            return CloudLayoutData(info.id ?: "", info.layoutCount, repo)
        }
    }
}
