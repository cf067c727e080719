/*
 * Runs when saving completes and clears the given items through clearItems.
 */
package com.bravonex.app.videoedit

import com.bravonex.app.release.clearItems

suspend fun onSaveComplete(items: List<*>) {
    clearItems(items)
}
