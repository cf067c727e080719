package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName

/** Draft blur background: its strength, kept with the background type (2 when the blur is on). */
data class Blur(
    @SerializedName("blur") var blur: Int = 0,
    @SerializedName("bgType") var bgType: Int = 0
)
