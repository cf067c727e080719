/*
 * Keeps a draft's mosaic image path, a string paired with mask doodle items, and the mask view
 * width.
 */
package com.bravonex.app.release.draft.cat

import com.bravonex.app.release.DoodleItem
import com.bravonex.baselib.common.Pair

data class Mosaic(
    var mosaicImagePath:String ?= null,
    var maskPathList: Pair<String, List<DoodleItem>>? = null,
    var maskViewWidth : Int = 0,
)
