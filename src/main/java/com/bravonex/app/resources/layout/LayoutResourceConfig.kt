package com.bravonex.app.resources.layout

/** Names of the layout resources' files. */
object LayoutResourceConfig {
    /** The app-private file that lists the downloaded layout packages, like the sticker and background lists. */
    @JvmStatic
    fun getDownloadedListFileName(): String = "layout_downloaded_list_file"
}
