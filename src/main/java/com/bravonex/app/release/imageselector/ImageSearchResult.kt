/*
 * Sealed result of an image search: SUCCESS carries the response and text, ERROR the response.
 */
package com.bravonex.app.release.imageselector

import com.bravonex.baselib.unsplash.data.SearchResponse

sealed class ImageSearchResult {
    data class SUCCESS(val response: SearchResponse, val text: String) : ImageSearchResult()
    data class ERROR(private val response: SearchResponse) : ImageSearchResult()
}
