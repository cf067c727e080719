/*
 * Builds the grid_store_entry event; the companion's report() makes and sends it, with parameters
 * such as entry=1&source=2.
 */
package com.bravonex.baselib.report.events

import com.bravonex.baselib.gridlog.BaseEvent

/** The store was entered from a panel entry. */
class StoreEntryReport(private val entry: Byte, private val source: Byte) : BaseEvent() {
    override fun toString(): String = "entry=$entry&source=$source"

    override fun getEventName(): String = "grid_store_entry"

    companion object {
        fun report(entry: Byte, source: Byte) = StoreEntryReport(entry, source).report()
    }
}
