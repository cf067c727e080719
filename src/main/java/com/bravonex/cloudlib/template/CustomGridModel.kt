package com.bravonex.cloudlib.template

import com.google.gson.annotations.SerializedName

/**
 * Only localPath lacks a serialized name, and its default of empty string stands when a parsed
 * entry leaves it unset.
 */
data class CustomGridModel (
    @SerializedName("mask") var mask: String?,
    @SerializedName("mask_type") var maskType: Int?,
    @SerializedName("center") var center: ArrayList<Float>?,
    @SerializedName("scale") var scale: Float?,
    @SerializedName("angle") var angle: Float?,
    var localPath: String = ""
)
