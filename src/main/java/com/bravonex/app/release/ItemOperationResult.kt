package com.bravonex.app.release

/** What adding an item to the editor did: added, refused at the item limit, or not an item this path adds. */
sealed class ItemOperationResult {
    object NotHandled : ItemOperationResult()
    object Added : ItemOperationResult()
    data class LimitReached(val limit: Int) : ItemOperationResult()
}
