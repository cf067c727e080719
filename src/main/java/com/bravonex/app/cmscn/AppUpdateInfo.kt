/*
 * Gson model of the update-info payload; url, version, md5 and size are all strings.
 */
package com.bravonex.app.cmscn

import com.google.gson.annotations.SerializedName

data class AppUpdateInfo(
    @SerializedName("url") val url: String = "",
    @SerializedName("version") val version: String = "0",
    @SerializedName("md5") val md5: String = "",
    @SerializedName("size") val size: String = "0L"
)
