/*
 * Lets a picker report the chosen index, possibly null, and read the grid items.
 */
package com.bravonex.app.release

interface ItemPickListener {
    fun onItemPicked(index: Int?)

    fun getItems(): List<GridImage?>
}
