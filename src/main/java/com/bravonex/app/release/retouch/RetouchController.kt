/*
 * Declares the state and controls a retouch feature exposes around its PhotoView.
 */
package com.bravonex.app.release.retouch

import com.bravonex.app.release.PhotoView

interface RetouchController {
    fun setActive(active: Boolean)

    fun reset()

    val isEnabled: Boolean

    val isReady: Boolean

    val photoView: PhotoView
}
