/*
 * Outcome of a layout query: the layouts, or an error code with its ApiException.
 */
package com.bravonex.app.cloud.layouts

import com.bravonex.app.points.api.ApiException

sealed class CloudLayoutResult {
    data class Success(val layouts: List<CloudLayoutData>) : CloudLayoutResult()
    data class Failure(val code: Int, val exception: ApiException) : CloudLayoutResult()
}
