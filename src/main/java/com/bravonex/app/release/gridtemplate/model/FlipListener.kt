/*
 * Callback for changes to horizontal flip, vertical flip and flip lock.
 */
package com.bravonex.app.release.gridtemplate.model

interface FlipListener {
    fun onHFlipChanged(flipped: Boolean)
    fun onVFlipChanged(flipped: Boolean)
    fun onFlipLockChanged(locked: Boolean)
}
