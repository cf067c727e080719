/*
 * Holds page, act and number as mutable Bytes and renders them as grid_batch key=value pairs
 * joined by &.
 */
package com.bravonex.baselib.gridlog

class BatchEvent(
    var page: Byte,
    var act: Byte,
    var number: Byte
) : BaseEvent() {

    override fun toString(): String {
        return "page=${page}&act=${act}&number=${number}"
    }

    override fun getEventName(): String = "grid_batch"

    companion object
}
