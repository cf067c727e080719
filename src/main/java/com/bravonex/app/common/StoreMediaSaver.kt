/*
 * Keeps one picked image in a single process-wide slot, where each set replaces the earlier image
 * and null clears it.
 */
package com.bravonex.app.common

import com.giphy.sdk.core.models.Image

/** Holds the Giphy image picked in the store's search until the sticker panel adds it. */
class StoreMediaSaver {
    companion object PendingImageHolder {
        private var pendingImage: Image? = null

        fun getPendingImage(): Image? = pendingImage

        fun setPendingImage(image: Image?) {
            pendingImage = image
        }
    }
}
