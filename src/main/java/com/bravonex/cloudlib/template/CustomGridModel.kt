/*
 * Holds one grid mask's settings, filled by Gson from the named JSON keys; since every field has a
 * default, a no-argument constructor exists.
 */
package com.bravonex.cloudlib.template

import com.google.gson.annotations.SerializedName

data class CustomGridModel (
    @SerializedName("mask") var mask: String? = null,
    @SerializedName("mask_type") var maskType: Int? = null,
    @SerializedName("center") var center: ArrayList<Float>? = null,
    @SerializedName("scale") var scale: Float? = null,
    @SerializedName("angle") var angle: Float? = null,
    var localPath: String = ""
)
