/*
 * Generic Gson envelope holding a numeric code and an optional, nullable data payload.
 */
package com.bravonex.app.cmscn

import com.google.gson.annotations.SerializedName

data class CmsCnResponse<out T> (
    @SerializedName("code") val code: Int = 0,
    @SerializedName("data") val data: T? = null
)
