package com.bravonex.app.utils

import com.bravonex.app.release.EditImage

object ImageSelector2 {
    @JvmStatic
    fun selectImage(index: Int, myImages: Array<EditImage>): Array<EditImage> {
        val ret = mutableListOf<EditImage>()
        // An out-of-range index falls back to the first image.
        var realImageSelector = index
        if (realImageSelector < 0 || realImageSelector >= myImages.size) {
            realImageSelector = 0
        }
        // Only false for an empty array, which yields an empty result.
        if (realImageSelector < myImages.size) {
            ret.add(myImages[realImageSelector])
        }
        return ret.toTypedArray()
    }
}
