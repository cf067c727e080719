/*
 * Gson model for a grid layout made of a path, a size list and per-cell CustomLayoutInfo entries,
 * all nullable.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

data class CustomGridLayout(
    @SerializedName("path")
    var path :String? =null ,
    @SerializedName("size")
    var size: ArrayList<Int>? = null,
    @SerializedName("custom_layout")
    var customLayout: ArrayList<CustomLayoutInfo>? = null
)
