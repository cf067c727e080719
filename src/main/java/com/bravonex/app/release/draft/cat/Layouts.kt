/*
 * Describes a draft's layout by id and a list of grid shapes, plus a premium flag.
 */
package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.GridShape

data class Layouts(
    @SerializedName("layoutId")
    var layoutId: String? = null,
    @SerializedName("itemList")
    var itemList: List<GridShape>?,
    @SerializedName("needPremium")
    var needPremium :Boolean
) {
    /**
     * Prints only layoutId, replacing the generated data-class form, so itemList and needPremium
     * never appear in this string.
     */
    override fun toString(): String {
        return "Layouts.toString() = "+layoutId
    }
}
