/*
 * Reports save progress. If no duration is set on the activity yet, it stores it in seconds. It
 * then shows the mean of the video, audio and music progress as a percentage capped at 100.
 */
package com.bravonex.app.videoedit

import com.bravonex.app.widget.CommonProgressView

class SaveProgressRunnable(
    private val activity: VideoEditActivity,
    private val durationMs: Long,
    private val videoProgress: Long,
    private val audioProgress: Long,
    private val musicProgress: Long
) : Runnable {

    override fun run() {
        if (activity.videoDuration == 0L) {
            // Integer division truncates the value, so for example 61500 ms is stored as 61.
            activity.videoDuration = durationMs / 1000
        }

        // Three progress values, each up to the duration, averaged into a percentage
        var percent = (videoProgress + audioProgress + musicProgress) * 100 / (durationMs * 3)
        // For example, durationMs 10000 with progresses 10000, 5000 and 0 gives 15000*100/30000 =
        // 50, and values above the duration are clamped here to 100.
        if (percent > 100) {
            percent = 100
        }
        activity.progressController
            ?.let { it.showProgress(CommonProgressView.ProgressType.SAVING, percent.toInt()) }
    }
}
