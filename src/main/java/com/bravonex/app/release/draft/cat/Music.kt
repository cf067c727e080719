/*
 * Holds a draft's background music path, info, start time and off flag under fixed JSON keys.
 */
package com.bravonex.app.release.draft.cat

import com.google.gson.annotations.SerializedName

data class Music(
    @SerializedName("videoMusicPath")
    var videoMusicPath: String?,
    @SerializedName("videoMusicInfo")
    val videoMusicInfo: String?,
    @SerializedName("videoMusicStartTime")
    val videoMusicStartTime: Int,
    @SerializedName("videoMusicOff")
    val videoMusicOff: Boolean
)
