/*
 * Brings the given watermark to the top of the host's items; it must also be a BaseItem, or the
 * cast throws.
 */
package com.bravonex.app.watermark.ui

import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.ItemHost
import com.bravonex.app.release.ReloadListener

/**
 * 将水印整体提到最顶层。
 */
fun addItemToFront(self: ItemHost, watermark: ReloadListener) {
    self.bringItemToFront(watermark as BaseItem)
}
