/*
 * Keeps a draft's filter choice under fixed JSON keys: group, id, image adjustment parameters and
 * a premium flag.
 */
package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName
import com.bravonex.imagelib.bitmap.ImageAdjustments.AdjustParams

data class Filter(
    @SerializedName("groupId")
    var groupId :String ?= null,
    @SerializedName("filterId")
    var filterId :Int = -1,
    @SerializedName("imageProperty")
    var imageProperty: AdjustParams=AdjustParams(),
    @SerializedName("needPremium")
    var needPremium :Boolean
)
