/*
 * Maps a value to another of the same type, so transformers can be chained or swapped.
 */
package com.bravonex.baselib.resources

interface ResourceTransformer<T> {
    fun transform(data: T): T
}
