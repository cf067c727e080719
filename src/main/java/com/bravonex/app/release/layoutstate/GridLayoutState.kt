/*
 * Mutable layout settings: a fixed custom-grid flag and an image size starting at zero.
 */
package com.bravonex.app.release.layoutstate

class GridLayoutState(val customGrid: Boolean = false) {
    var imageSize = 0
}
