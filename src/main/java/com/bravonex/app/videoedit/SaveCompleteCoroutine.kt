package com.bravonex.app.videoedit

import com.bravonex.app.release.BaseItemUtils

/**
 * Releases the edited items once saving has finished.
 */
suspend fun onSaveComplete(items: List<*>) {
    BaseItemUtils.clearItems(items)
}
