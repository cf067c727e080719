/*
 * Stores a draft's canvas ratio settings under fixed JSON keys; scale starts at 1, ratio at 2 and
 * gridMode at 0.
 */
package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName

data class Ratio(  @SerializedName("scale")
                   var scale:Float = 1f,
                   @SerializedName("freeFull")
                   var freeFull:Boolean = false,
                   @SerializedName("ratio")
                   var ratio : Int = 2,
                   @SerializedName("proportionMode")
                   var proportionMode :Boolean = false,
                   @SerializedName("customRatio")
                   var customRatio : FloatArray? =null,
                   @SerializedName("gridMode")
                   var gridMode : Int? =  0
    )
