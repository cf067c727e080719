package com.bravonex.app.release.gridtemplate

import com.bravonex.app.release.gridtemplate.model.GridTemplate

/**
 * Outcome of loading a grid template; only SUCCESS carries the decoded template.
 */
sealed class GridTemplateResult {
    data class SUCCESS(val gridTemplateDecoder: GridTemplate) : GridTemplateResult()
    /**
     * exception may be null when only an error code describes the failure.
     */
    data class FAIL(val errorCode: Int, val exception: Throwable?) : GridTemplateResult()
    object Empty : GridTemplateResult()
    object Cancelled : GridTemplateResult()
}
