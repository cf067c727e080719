/*
 * Gson model of a paged photo search reply, mapping JSON keys to fields whose defaults are zero
 * counts and an empty result list.
 */
package com.bravonex.baselib.unsplash.data

import com.google.gson.annotations.SerializedName

data class SearchResponse(
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("total")
    var total: Int = 0,
    @SerializedName("total_pages")
    var total_pages: Int = 0,
    @SerializedName("results")
    var results: List<UnsplashPhoto> = mutableListOf()
)
