package com.bravonex.app.release.gridtemplate

import com.bravonex.app.release.gridtemplate.model.GridTemplate

/**
 * Outcome of loading a grid template; only Success carries the decoded template.
 */
sealed class GridTemplateResult {
    data class Success(val gridTemplateDecoder: GridTemplate) : GridTemplateResult()
    /**
     * exception may be null when only an error code describes the failure.
     */
    data class Failure(val errorCode: Int, val exception: Throwable?) : GridTemplateResult()
    object Empty : GridTemplateResult()
    object Cancelled : GridTemplateResult()
}
