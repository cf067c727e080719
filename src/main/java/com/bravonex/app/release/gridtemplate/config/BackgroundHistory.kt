/*
 * Holds a background setting that Gson reads and writes under the SerializedName keys. validData
 * and color are transient, so Gson skips them.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

/**
 * customImagePath is a nullable var, so parsed JSON can leave it null despite its empty default.
 */
data class BackgroundHistory (
    @SerializedName("enableCustomBackground")
    val enableCustomBackground :Int = 0 ,
    @SerializedName("type")
    val type:Int = 0,
    @SerializedName("gradientType")
    val gradientType:Int = 0,
    @SerializedName("colorString")
    val colorString:String = "",
    @SerializedName("packageId")
    val packageId:Long=0,
    @SerializedName("itemID")
    val itemID:Long=0,
    @SerializedName("customImagePath")
    var customImagePath:String?="",

    @Transient
    var validData:Boolean = false,
    @Transient
    var color:Int = 0
)
