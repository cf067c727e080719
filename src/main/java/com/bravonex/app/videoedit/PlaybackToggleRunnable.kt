/*
 * Reacts to the playback state. If playback had completed, it sends a forced play/pause action
 * through the activity's debouncer that starts the player. Otherwise it can tell the delegate that
 * playback completed and then hides the init and seek progress.
 */
package com.bravonex.app.videoedit

import com.bravonex.app.videoedit.util.ActionDebouncer

class PlaybackToggleRunnable(
    private val activity: VideoEditActivity,
    private val listener: VideoEditActivity.EditorDelegate,
    private val notifyCompleted: Boolean
) : Runnable {

    override fun run() {
        if (activity.isPlayCompleted) {
            activity.actionDebouncer.sendActionWithForce(
                ActionDebouncer.ActionType.VIDEO_EDITOR_ACTION_TYPE_PLAY_PAUSE, true
            ) {
                activity.videoPlayer?.play()
            }
        } else {
            // Outside the completed case, completion is reported only when the caller asked for
            // it.
            if (notifyCompleted) {
                // The delegate is told of completion only when notifyCompleted is set and the
                // completed flag is clear.
                listener.onPlaybackCompleted()
            }
            // Does the same progress hiding as playStart, without its delay or flag reset.
            activity.progressController?.let { progress ->
                progress.hideProgressFor(ProgressController.Reason.INIT)
                progress.hideProgressFor(ProgressController.Reason.VIDEO_SEEK)
            }
        }
    }
}
