/*
 * A suspending source that loads search results for a query string and may return null.
 */
package com.bravonex.app.release.imageselector

interface ItemSourceCallback {
    suspend fun loadItems(query: String): ImageSearchResult?
}
