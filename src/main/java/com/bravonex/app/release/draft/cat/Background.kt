package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName

/** Draft background: shape, colour, pattern pair, image path and type (2 is the blur, see [Blur]). */
data class Background(
    @SerializedName("bgIndex") var bgIndex: Int = 0,
    @SerializedName("bgShape") var bgShape: Int = 0,
    @SerializedName("bgColor") var bgColor: Int = 0,
    @SerializedName("bgPatternIndex0") var bgPatternIndex0: Int = 0,
    @SerializedName("bgPatternIndex1") var bgPatternIndex1: Int = 0,
    @SerializedName("bgPath") var bgPath: String? = null,
    @SerializedName("bgType") var bgType: Int = 0,
    @SerializedName("needPremium") var needPremium: Boolean = false
)
