/*
 * Plays one audio URI at a time through a single lazily created MediaPlayer and reports failures
 * to whoever reads the given channel. prepare resets the player and prepares asynchronously;
 * onPrepared then starts playback and sets the prepared flag. The error callback clears that flag
 * and goes through notifyError, and so does the completion check. notifyError sends an ItemError
 * on the channel and also logs the exception to Crashlytics. Player calls that are not valid in
 * the current state are caught, so pause, stop and start do nothing quietly instead of throwing.
 */
package com.bravonex.app.video

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class MediaPlayerService(
        private val coroutineScope: CoroutineScope,
        val channel: Channel<ItemEvent>
) : ShareInfo(), MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    /**
     * Created on first use, so calling release on a service that never played still builds a
     * MediaPlayer just to release it.
     */
    private val mediaPlayer by lazy {
        MediaPlayer()
    }

    override fun isPlaying(): Boolean {
        // MediaPlayer throws IllegalStateException after release or in its error state, and both
        // cases are reported here as not playing.
        return try {
            mediaPlayer.isPlaying
        } catch (e: Exception) {
            false
        }
    }

    override fun isPrepared(): Boolean = prepared

    private var currentUri: Uri? = null
    private var prepared = false

    override fun prepare(context: Context, uri: Uri) {
        // Asking again for the current URI resumes it without resetting; stop clears currentUri
        // so a stopped track is prepared again from scratch.
        if (TextUtils.equals(currentUri.toString(), uri.toString())) {
            start()
            return
        }

        try {
            // The flag is cleared before reset so isPrepared stays false until onPrepared runs for
            // this new source.
            prepared = false
            mediaPlayer.run {
                reset()
                setOnPreparedListener(this@MediaPlayerService)
                setOnCompletionListener(this@MediaPlayerService)
                setOnInfoListener(this@MediaPlayerService)
                setOnErrorListener(this@MediaPlayerService)
                // The URI is stored before setDataSource so the catch below can clear it if
                // setting the source fails.
                currentUri = uri
                setDataSource(context, uri)
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            currentUri = null
            notifyError(e)
            prepared = false
        }
    }

    fun start() {
        try {
            mediaPlayer.start()
        } catch (e: Exception) {
        }
    }

    override fun pause() {
        try {
            mediaPlayer.pause()
        } catch (e: Exception) {
        }
    }

    override fun stop() {
        currentUri = null
        try {
            mediaPlayer.stop()
        } catch (e: Exception) {
        }
    }

    override fun release() {
        mediaPlayer.release()
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // On Android Q and earlier, a completion with a duration of 0 is treated as an unreadable
        // file, for example a file with no decodable audio.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && null != mp && mp.duration == 0) {
            notifyError(Exception("File broken"))
            prepared = false
        }
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        notifyError(Exception("File broken"))
        prepared = false
        // Returning false makes MediaPlayer also call onCompletion after this error.
        return false
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int) = false

    override fun onPrepared(mp: MediaPlayer?) {
        start()
        prepared = true
    }

    private fun notifyError(exception: Exception) {
        // The send runs in its own coroutine because sending can suspend until the activity's loop
        // receives it. It throws once the channel is cancelled, and the catch absorbs that.
        coroutineScope.launch {
            try {
                channel.send(ItemEvent.ItemError(exception))
            } catch (e: Exception) {
            }
        }
        CrashlyticsUtils.logException(exception)
    }

    companion object
}
