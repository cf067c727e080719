/*
 * Relays the video editor player's state events to the edit activity's UI. Each callback reads or
 * updates activity state through VideoEditActivity's static accessors. UI work is posted with
 * runOnUiThread or a Main-dispatched coroutine on the activity. Start, resume, pause, completion
 * and seek events set the "first_level" fragment's play state and show or hide the play button.
 * Progress events scroll the "timeline_fragment". Save progress and save completion go to the
 * activity's save dialog helpers.
 */
package com.bravonex.app.videoedit

import android.view.View
import com.bravonex.app.release.player.VideoEditPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 播放回调监听器。
 */
class PlaybackListener(private val activity: VideoEditActivity, private val playbackFlag: Boolean) : VideoEditPlayer.EditStateListener, VideoEditActivity.EditorDelegate {
    
    /**
     * The delegate's speed is applied first, and the result decides the branch. A speed below 1
     * only refreshes the total play time, so queued actions stay queued and playback is not
     * started here. A speed of 1 or more drains the action queue on the calling thread and then
     * posts play(). Example: 0.5 refreshes the duration only, while 1.0 runs the queued runnables
     * and then plays.
     */
    override fun onStarted() {
        // A missing delegate gives 0f, which takes the below-1 branch.
        val previewTime = VideoEditActivity.getDelegate(activity)?.speed ?: 0f
        VideoEditActivity.applySpeed(activity, previewTime)
        
        if (previewTime < 1f) {
            activity.launch(Dispatchers.Main) {
                // 获取播放时长
                val duration = VideoEditActivity.getDelegate(activity)?.duration ?: 0L
                // 设置播放时长
                VideoEditActivity.setTotalPlayTime(activity, duration)
            }
        } else {
            // 回调加载完成
            synchronized(VideoEditActivity.getActionQueue(activity)) {
                // The lock is the queue object itself, so other code that synchronizes on it waits
                // until every runnable has run and the queue is cleared.
                if (VideoEditActivity.getActionQueue(activity).size != 0) {
                    for (runnable in VideoEditActivity.getActionQueue(activity)) {
                        runnable.run()
                    }
                    // Clearing after the loop makes each queued runnable run once; a runnable that
                    // throws skips the clear.
                    VideoEditActivity.getActionQueue(activity).clear()
                }
            }
            // Play and the duration read are posted to the UI thread, so they happen after the
            // queue has been drained.
            activity.runOnUiThread {
                // 播放视频
                (VideoEditActivity.getDelegate(activity) as? VideoEditPlayer)?.play()
                // 获取播放时长
                val duration = VideoEditActivity.getDelegate(activity)?.duration ?: 0L
                // 设置播放时长
                VideoEditActivity.setTotalPlayTime(activity, duration)
            }
        }
    }
    
    /**
     * Resume sets the play state to PLAY, hides the overlay play button and refreshes the total
     * play time on Main.
     */
    override fun onResumed() {
        val taggedFragment = VideoEditActivity.getFragmentByTag(activity, "first_level")
        val videoPlay = taggedFragment as? VideoPlayer
        videoPlay?.setPlayState(VideoPlayer.PlayState.PLAY)
        val binding = VideoEditActivity.getBinding(activity)
        binding.videoPlay.visibility = View.GONE
        activity.launch(Dispatchers.Main) {
            // 获取播放时长
            val duration = VideoEditActivity.getDelegate(activity)?.duration ?: 0L
            // 设置播放时长
            VideoEditActivity.setTotalPlayTime(activity, duration)
        }
    }
    
    /**
     * Pause sets the PAUSE state and shows the play button again, without touching the duration.
     */
    override fun onPaused() {
        val taggedFragment = VideoEditActivity.getFragmentByTag(activity, "first_level")
        val videoPlay = taggedFragment as? VideoPlayer
        videoPlay?.setPlayState(VideoPlayer.PlayState.PAUSE)
        val binding = VideoEditActivity.getBinding(activity)
        binding.videoPlay.visibility = View.VISIBLE
    }
    
    override fun onStopped() {
    }
    
    /**
     * The timeline scrolls to 0 when the position equals the delegate's previewTime, and to the
     * position otherwise. Example: previewTime 5000 with position 5000 scrolls to 0, while
     * position 4000 scrolls to 4000. Nothing happens when the timeline fragment is absent.
     */
    override fun onProgress(position: Long, duration: Long) {
        activity.runOnUiThread {
            val taggedFragment = VideoEditActivity.getFragmentByTag(activity, "timeline_fragment")
            val fragment = taggedFragment as? FragmentPreviewTimeLine
            if (fragment != null) {
                val delegate = VideoEditActivity.getDelegate(activity)
                // With a null delegate, null == position is false, so the else branch scrolls to
                // the position.
                val isSpeedPlayer = delegate?.previewTime == position
                if (delegate != null && isSpeedPlayer) {
                    fragment.scrollToTime(0L)
                } else {
                    fragment.scrollToTime(position)
                }
            }
        }
    }
    
    override fun onPlaybackCompleted() {
        activity.runOnUiThread {
            // Completion marks a seek as pending and shows the play button in the completed state.
            VideoEditActivity.setSeekPending(activity, true)
            val taggedFragment = VideoEditActivity.getFragmentByTag(activity, "first_level")
            val videoPlay = taggedFragment as? VideoPlayer
            videoPlay?.setPlayState(VideoPlayer.PlayState.COMPLETED)
            val binding = VideoEditActivity.getBinding(activity)
            binding.videoPlay.visibility = View.VISIBLE
        }
    }
    
    /**
     * The video, audio and music progress values and the total are all passed to the save progress
     * display on the UI thread.
     */
    override fun onProgressAll(video: Long, audio: Long, music: Long, duration: Long) {
        activity.runOnUiThread {
            VideoEditActivity.showSaveProgressFrom(activity, video, audio, music, duration)
        }
    }
    
    /**
     * The save dialog is dismissed on the calling thread. The watermark items are read here,
     * before the GlobalScope coroutine that hands them to onSaveComplete. That coroutine is not
     * bound to the activity's scope. The media scan for filePath is then posted to the UI thread.
     */
    override fun onSaved(filePath: String) {
        VideoEditActivity.dismissSaveDialogFrom(activity)
        val waterMarkItems = activity.getEditorController().getWaterMarkItems()
        GlobalScope.launch {
            onSaveComplete(waterMarkItems)
        }
        activity.runOnUiThread(MediaScanRunnable(activity, filePath))
    }
    
    override fun onSizeChanged(width: Int, height: Int) {
        // 设置视频宽高
        VideoEditActivity.setVideoItemSize(activity, width, height)
    }
    
    /**
     * Each listed code starts its own handler on Main, and any other code is ignored.
     */
    override fun onError(code: Int) {
        when (code) {
            10001 -> {
                activity.launch(Dispatchers.Main) {
                    errorRetry(activity, false)
                }
            }
            10002 -> {
                activity.launch(Dispatchers.Main) {
                    showErrorDialog(activity)
                }
            }
            10003 -> {
                activity.launch(Dispatchers.Main) {
                    errorSave(activity)
                }
            }
        }
    }
    
    /**
     * The play state set is the inverse of the flag: playing true sets PAUSE, and false sets PLAY.
     */
    override fun onSeek(position: Long, playing: Boolean) {
        activity.runOnUiThread {
            // seek 后根据目标状态更新播放按钮
            val taggedFragment = VideoEditActivity.getFragmentByTag(activity, "first_level")
            val videoPlay = taggedFragment as? VideoPlayer
            videoPlay?.setPlayState(if (playing) VideoPlayer.PlayState.PAUSE else VideoPlayer.PlayState.PLAY)
        }
    }
    
    override fun onSaveStarted() {
        activity.runOnUiThread {
        }
    }
    
}
