package com.bravonex.app.videoedit

import android.content.Intent
import com.bravonex.app.release.player.VideoEditPlayer

internal class BgmCallback(musicPath: String, musicName: String, private val activity: VideoEditActivity, intent: Intent) : VideoEditPlayer.PreparedCallback {
    
    override fun onPrepared() {
        // The music duration becomes the prepared track's length, then the BGM fragment, if it is
        // the current timeline fragment, resets its progress.
        VideoEditActivity.applyMusicDuration(activity, activity.videoInfo.music?.durationMs?.toLong() ?: 0L)
        val currentFragment = VideoEditActivity.getTimelineFragment(activity)
        val fragment = currentFragment as? FragmentVideoEditBGM
        fragment?.resetProgress()
    }
}
