/*
 * Wraps a draft's doodle items; the list stays null until one is set.
 */
package com.bravonex.app.release.draft.cat

import com.bravonex.app.release.DoodleItem

data class Doodle(
    var doodleList: List<DoodleItem>? = null
)
