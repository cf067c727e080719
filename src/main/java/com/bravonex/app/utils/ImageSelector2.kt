/*
 * Returns a one-element array holding the image at the given index, or an empty array for empty
 * input.
 */
package com.bravonex.app.utils

import com.bravonex.app.release.EditImage

object ImageSelector2 {
    @JvmStatic
    fun selectImage(index: Int, myImages: Array<EditImage>): Array<EditImage> {
        val ret = mutableListOf<EditImage>()
        var selectedIndex = index
        // An out-of-range index, such as 5 with three images, falls back to the first image.
        if (selectedIndex < 0 || selectedIndex >= myImages.size) {
            selectedIndex = 0
        }
        if (selectedIndex < myImages.size) {
            ret.add(myImages[selectedIndex])
        }
        return ret.toTypedArray()
    }
}
