/*
 * Gson model for one cell of a custom layout, with its geometry, a mask and a name, each nullable.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

data class CustomLayoutInfo(
    @SerializedName("length")
    var length : Float? = 0f,
    @SerializedName("angle")
    var angle: Float? = 0f,
    @SerializedName("center")
    var center: ArrayList<Float>? = null,
    @SerializedName("mask_type")
    var mask_type: Int? = 0,
    @SerializedName("mask")
    var mask: String? = null,
    @SerializedName("scale")
    var scale: Float? = 0f,
    @SerializedName("name")
    var name: String? = null
){
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var extraInfo:String=""
}
