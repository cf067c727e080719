/*
 * Since every parameter has a default, the class gets a no-argument constructor, and Gson leaves
 * missing keys at their defaults.
 */
package com.bravonex.baselib.unsplash.data

import com.google.gson.annotations.SerializedName

/** One photo as the Unsplash API lists it: its sizes' urls and the download link to report. */
data class UnsplashPhoto(
    @SerializedName("id") var id: String = "",
    @SerializedName("width") var width: Int = 0,
    @SerializedName("height") var height: Int = 0,
    @SerializedName("urls") var urls: Urls? = null,
    @SerializedName("links") var links: Links? = null
) {
    data class Urls(
        @SerializedName("regular") var regular: String? = null,
        @SerializedName("small") var small: String? = null,
        @SerializedName("thumb") var thumb: String? = null
    )

    /**
     * Holds the url that NetworkEndpoints.trackDownload is given; it is null when absent.
     */
    data class Links(@SerializedName("download_location") var download_location: String? = null)
}
