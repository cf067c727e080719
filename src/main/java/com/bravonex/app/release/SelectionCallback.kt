package com.bravonex.app.release

/**
 * Lets a list report a selection change for an item along with view ids.
 */
interface SelectionCallback {
    /**
     * Called when the selection state of an item changes.
     */
    fun onSelection(item: Any, viewId: IntArray, hasFocus: Boolean)
}
