/*
 * Gson-mapped name, id and path of a grid resource; previewUrl simply returns path.
 */
package com.bravonex.app.grids

import com.google.gson.annotations.SerializedName

data class GridInfo(
    @SerializedName("name") val name: String = "",
    @SerializedName("id") val id: Int = 0,
    @SerializedName("path") val path: String = ""
) {
    val previewUrl: String
        get() = path
}
