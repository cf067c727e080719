/*
 * Two singleton layout modes, single and multi, carrying ids 1 and 2.
 */
package com.bravonex.app.release.model

sealed class LayoutMode(val modeId: Int) {
    object SingleMode : LayoutMode(1)
    object MultiMode : LayoutMode(2)
}
