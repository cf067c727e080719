/*
 * Holds either the loaded filter group list or an error code with its cause; callers branch on the
 * subtype with a when.
 */
package com.bravonex.imagelib.model

import com.bravonex.imagelib.resources.filter.FilterGroupList

/** Outcome of loading the filter groups: the list, or the error code and cause. */
sealed class FilterLoadResult {
    data class Success(val groups: FilterGroupList) : FilterLoadResult()

    data class Error(val code: Int, val cause: Throwable) : FilterLoadResult()
}
