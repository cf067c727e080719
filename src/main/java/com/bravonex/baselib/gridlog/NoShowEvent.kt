/*
 * Holds an operation code and a no-show type, both Bytes defaulting to 0, for the
 * grid_ad_resultpage_780 event.
 */
package com.bravonex.baselib.gridlog

data class NoShowEvent(
    val operation: Byte = 0,
    val noshowType: Byte = 0
) : BaseEvent() {

    override fun toString(): String {
        return "&operation=${operation}&noshow_type=${noshowType}"
    }

    override fun getEventName(): String = "grid_ad_resultpage_780"

    companion object
}
