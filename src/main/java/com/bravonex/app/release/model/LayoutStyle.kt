/*
 * A fixed set of layout styles, each carrying a distinct Int value.
 */
package com.bravonex.app.release.model

sealed class LayoutStyle(val value: Int) {
    object ImageViewType : LayoutStyle(0)
    object HeaderViewType : LayoutStyle(1)
    object DownloadState : LayoutStyle(10)
    object ClassicStyle : LayoutStyle(11)
}
