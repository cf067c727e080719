/*
 * Gson model of image adjustment values keyed by SerializedName. Each value is nullable with no
 * default, so the constructor needs all six.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

data class EnhanceValueDic(
    @SerializedName("contrast")
    var contrast :Float ?,
    @SerializedName("hue")
    var hue:Float?,
    @SerializedName("saturation")
    var saturation:Float?,
    @SerializedName("brightness")
    var brightness:Float?,
    @SerializedName("vignette")
    var vignette:Float?,
    @SerializedName("sharpness")
    var sharpness:Float?,
    @Transient
    var validData:Boolean = false
)
