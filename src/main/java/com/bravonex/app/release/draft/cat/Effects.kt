/*
 * Records a draft's chosen effect, which defaults to -1 when none is given.
 */
package com.bravonex.app.release.draft.cat

data class Effects(
    var effect: Int = -1
)
