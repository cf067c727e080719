/*
 * Stores a draft's border settings under fixed JSON keys; all four values default to zero.
 */
package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName

data class Border(
    @SerializedName("innerBorder")
    var innerBorder: Float = 0f,
    @SerializedName("outerBorder")
    var outerBorder: Float = 0f,
    @SerializedName("cornerRadius")
    var cornerRadius: Float = 0f
    ,
    @SerializedName("pattenIndex")
    var pattenIndex :Int =0
)
