/*
 * Clears the play-completed flag and hides the init and seek progress, first waiting 500 ms if
 * playback had completed.
 */
package com.bravonex.app.videoedit

import kotlinx.coroutines.delay

suspend fun playStart(activity: VideoEditActivity) {
    delay(if (activity.isPlayCompleted) 500L else 0L)

    activity.isPlayCompleted = false
    activity.progressController?.let { progress ->
        progress.hideProgressFor(ProgressController.Reason.INIT)
        progress.hideProgressFor(ProgressController.Reason.VIDEO_SEEK)
    }
}
