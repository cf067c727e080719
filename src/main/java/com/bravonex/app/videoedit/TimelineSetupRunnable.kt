/*
 * Sets up the editor once the player exists. It makes a tap on the player view a debounced
 * play/pause toggle and passes the player's duration to the timeline fragment. It then either sets
 * the sound state of the main toolbar or shows the main toolbar. Last, it refreshes the preview.
 * With no player, the tap wiring is skipped but the timeline, toolbar and preview steps still run.
 */
package com.bravonex.app.videoedit

import android.view.View
import com.bravonex.app.videoedit.util.ActionDebouncer

class TimelineSetupRunnable(private val activity: VideoEditActivity) : Runnable {

    override fun run() {
        val player = activity.videoPlayer
        if (player != null) {
            val view = player.playerView
            // The listener keeps the player captured here, not whatever activity.videoPlayer later
            // holds.
            view?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity.actionDebouncer.sendAction(
                        ActionDebouncer.ActionType.VIDEO_EDITOR_ACTION_TYPE_PLAY_PAUSE
                    ) {
                        // A playing player pauses. A player that has completed is sought back to 0
                        // with the second argument true instead of playing. Any other state starts
                        // playback.
                        if (player.isPlaying) {
                            player.pause()
                        } else if (activity.isPlayCompleted) {
                            activity.seekTo(0L, true)
                        } else {
                            player.play()
                        }
                    }
                }
            })
        }

        activity.findFragment("timeline_fragment")?.let { fragment ->
            if (fragment is FragmentPreviewTimeLine) {
                val currentPlayer = activity.videoPlayer
                // With no player, the timeline still gets updated, using Long.MAX_VALUE as the
                // duration.
                val duration = currentPlayer?.duration ?: Long.MAX_VALUE
                fragment.updateDuration(duration)
            }
        }

        // The sound state is set only while the main toolbar is already showing. In any other case
        // the main toolbar is shown, and its sound state is not set here.
        if (activity.currentFragmentType == VideoEditActivity.FragmentType.MAIN &&
            activity.currentToolBarFragment is FragmentMainToolBar
        ) {
            val toolBar = activity.currentToolBarFragment as? FragmentMainToolBar
            if (toolBar != null) {
                val currentPlayer = activity.videoPlayer
                if (currentPlayer != null) {
                    // The muted flag in videoInfo is checked first, so a muted video shows TOGGLED
                    // even if the player would mute audio anyway. Only an unmuted video that the
                    // player mutes shows DISABLED.
                    when {
                        activity.videoInfo.muted ->
                            toolBar.setSoundState(
                                FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_TOGGLED
                            )
                        currentPlayer.shouldMuteAudio() ->
                            toolBar.setSoundState(
                                FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED
                            )
                        else ->
                            toolBar.setSoundState(
                                FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_NOT_TOGGLED
                            )
                    }
                } else {
                    // With no player the sound item is shown as DISABLED.
                    toolBar.setSoundState(FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED)
                }
            }
        } else {
            activity.showToolBar(VideoEditActivity.FragmentType.MAIN)
        }

        // Runs in every branch, after the timeline and toolbar updates.
        activity.updatePreviewView()
    }
}
