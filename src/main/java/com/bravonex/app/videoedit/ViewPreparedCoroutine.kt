package com.bravonex.app.videoedit

/**
 * Passes the view-prepared event on to the activity's onPlayerViewPrepared.
 */
suspend fun onViewPrepared(activity: VideoEditActivity) {
    activity.onPlayerViewPrepared()
}
