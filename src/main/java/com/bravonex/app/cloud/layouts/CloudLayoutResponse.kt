/*
 * Gson model of the layout server's reply. The layouts sit under payload, and both payload and its
 * list may be null.
 */
package com.bravonex.app.cloud.layouts

import com.google.gson.annotations.SerializedName

/** The layout server's answer: code 0 with the layouts in payload. */
data class CloudLayoutResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("payload") val payload: Payload? = null
) {
    data class Payload(@SerializedName("layouts") val layouts: List<CloudLayoutData>? = null)
}
