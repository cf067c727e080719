/*
 * Gson model naming an effect by id and class name. validData is transient and not serialized.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

data class FxValueDic (
    @SerializedName("fx_id")
    val fx_id :Int = 0 ,
    @SerializedName("fx_classname")
    val fx_classname:String = "",
    @Transient
    var validData:Boolean = false
)
