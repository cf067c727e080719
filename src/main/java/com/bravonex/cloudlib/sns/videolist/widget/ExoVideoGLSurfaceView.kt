/*
 * Plays one video with ExoPlayer onto a SurfaceTexture from the GL grid renderer and reports
 * player events to a PlayerCallback. Public calls such as play, pause, seekTo and mute only queue
 * PlayerCommand objects. One main-thread coroutine takes them from an unlimited channel and
 * applies them to the player one at a time. ExoPlayer listener callbacks update playbackState and
 * targetState and queue CallbackOp objects on a second channel, which another main-thread
 * coroutine hands to the callback in order. A player is built only after a URI is set and a
 * prepare request arrives with a texture; releasing it recreates both channels, so anything still
 * queued is dropped.
 */
package com.bravonex.cloudlib.sns.videolist.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.bravonex.baselib.common.AppVersion
import com.bravonex.baselib.isNull
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlin.coroutines.CoroutineContext
import kotlin.math.ln
import kotlin.math.min
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A GLGridSurfaceView that owns at most one SimpleExoPlayer at a time, receives that player's
 * playback and video events itself, and runs its queue coroutines in its own main-dispatcher
 * scope.
 */
class ExoVideoGLSurfaceView : GLGridSurfaceView,
    Player.EventListener, VideoListener, CoroutineScope {

    companion object {
        private val logEnabled: Boolean = AppVersion.isDebug()

        private const val TAG = "ExoVideoGLSurfaceView"

        /**
         * Values held in playbackState and targetState; isInPlaybackState treats every value other
         * than ERROR, IDLE and PREPARING as having a usable player.
         */
        private const val STATE_ERROR = -1
        private const val STATE_IDLE = 0
        private const val STATE_PREPARING = 1
        private const val STATE_PREPARED = 2
        private const val STATE_PLAYING = 3
        private const val STATE_PAUSED = 4
        private const val STATE_PLAYBACK_COMPLETED = 5
        private const val STATE_STOPPED = 5
    }

    /**
     * Events passed from the player listeners to the callback coroutine; the subclasses that carry
     * data compare by value, and handleCallbackOp turns each one into a single PlayerCallback
     * call.
     */
    sealed class CallbackOp(private val opType: Int) {
        class OnPrepared : CallbackOp(1)

        class OnCompletion : CallbackOp(2)

        class OnBufferingUpdate(val percent: Int) : CallbackOp(3) {
            override fun equals(other: Any?): Boolean {
                val otherObj = other as? OnBufferingUpdate ?: return false

                return percent == otherObj.percent
            }

            override fun hashCode(): Int {
                return percent
            }

            override fun toString(): String {
                return "CALLBACK_OP_ON_BUFFERING_UPDATE(precent=$percent)"
            }
        }

        class OnVideoSizeChanged(val width: Int, val height: Int) : CallbackOp(4) {
            override fun equals(other: Any?): Boolean {
                val otherObj = other as? OnVideoSizeChanged ?: return false

                return width == otherObj.width && height == otherObj.height
            }

            override fun hashCode(): Int {
                // Example: a 1920 by 1080 size hashes to 1920 * 31 + 1080 = 60600.
                return width * 31 + height
            }

            override fun toString(): String {
                return "CALLBACK_OP_ON_VIDEO_SIZE_CHANGED(width=$width, height=$height)"
            }
        }

        class OnFirstFrameRendered : CallbackOp(5)

        class OnError(val exception: Exception) : CallbackOp(6) {
            override fun equals(other: Any?): Boolean {
                val otherObj = other as? OnError ?: return false
                return exception == otherObj.exception
            }

            override fun hashCode(): Int {
                return exception.hashCode()
            }

            override fun toString(): String {
                return "CALLBACK_OP_ON_ERROR(exception=$exception)"
            }
        }
    }

    /**
     * Requests queued by the public methods and carried out by handleCommand; only prepare and
     * seek carry data, and those two compare by value.
     */
    sealed class PlayerCommand(private val commandType: Int) {
        class PreparePlayerCommand(val surfaceTexture: SurfaceTexture) : PlayerCommand(1) {
            override fun equals(other: Any?): Boolean {
                val otherObj = other as? PreparePlayerCommand ?: return false
                return surfaceTexture == otherObj.surfaceTexture
            }

            override fun hashCode(): Int {
                return surfaceTexture.hashCode()
            }

            override fun toString(): String {
                return "CMD_PREPARE_PLAYER(surfaceTexture=$surfaceTexture)"
            }
        }

        class ResumeCommand : PlayerCommand(2)

        class PauseCommand : PlayerCommand(3)

        class StopCommand : PlayerCommand(4)

        class PlayCommand : PlayerCommand(5)

        class MuteCommand : PlayerCommand(6)

        class UnmuteCommand : PlayerCommand(7)

        class LoopingCommand : PlayerCommand(8)

        class SeekCommand(val timeMs: Long) : PlayerCommand(9) {
            override fun equals(other: Any?): Boolean {
                val other = other as? SeekCommand ?: return false
                return timeMs == other.timeMs
            }

            override fun hashCode(): Int {
                return timeMs.hashCode()
            }

            override fun toString(): String {
                return "CMD_SEEK_TO(timeMs=$timeMs)"
            }
        }
    }

    /**
     * Volatile so a read from any thread sees the latest state written by the command handler or
     * the player listener.
     */
    @Volatile
    private var playbackState: Int = 0

    /**
     * The state last requested; PAUSED here suppresses the completion callback, and
     * releasePlayer(false) keeps this value across a rebuild of the player.
     */
    @Volatile
    private var targetState: Int = 0

    private var videoUri: Uri? = null

    private var exoPlayer: SimpleExoPlayer? = null

    private var playerCallback: PlayerCallback? = null

    /**
     * Replaced by initChannels on every player release, so this and playerChannel must always be
     * read through the fields, never through a kept reference.
     */
    private lateinit var callbackOpChannel: Channel<CallbackOp>
    private var callbackJob: Job? = null

    private lateinit var playerChannel: Channel<PlayerCommand>
    private var playerJob: Job? = null

    private var muted: Boolean = false
    var hasAudio: Boolean = false

    private var looping: Boolean = true

    private var videoGrid: Boolean = false

    /**
     * True once the current player has reported READY while preparing; a later prepare request
     * then only repeats OnPrepared instead of building a new player. Cleared on release.
     */
    private var prepared: Boolean = false

    private val parentJob: CompletableJob = Job()

    /**
     * Dispatchers.Main.immediate applies to launches that name no dispatcher; the queue coroutines
     * and onVideoSizeChanged name Dispatchers.Main themselves.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + parentJob

    val isPlaying: Boolean
        get() = isInPlaybackState && playbackState == STATE_PLAYING

    /**
     * The renderer's display width truncated to Int, or the view width if that is smaller.
     */
    val videoViewWidth: Int
        get() = min(glRenderer.displayWidth.toInt(), width)

    val videoViewHeight: Int
        get() = min(glRenderer.displayHeight.toInt(), height)

    val actualVideoWidth: Float
        get() = actualContentWidth

    val actualVideoHeight: Float
        get() = actualContentHeight

    constructor(context: Context, contentWidth: Int, contentHeight: Int) : super(
        context,
        contentWidth,
        contentHeight
    ) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initState()
    }

    /**
     * Both states start idle, and the channels must exist before any command can be sent, so both
     * constructors call this.
     */
    private fun initState() {
        playbackState = STATE_IDLE
        targetState = STATE_IDLE

        initChannels()
    }

    /**
     * Both channels are unlimited, so trySend never blocks and only fails once a channel is
     * closed; each loop runs until its channel is closed or its job cancelled, which keeps
     * commands and callbacks in the order they were sent.
     */
    private fun initChannels() {
        callbackOpChannel = Channel(Channel.UNLIMITED)
        callbackJob = launch(Dispatchers.Main) {
            for (op in callbackOpChannel) {
                handleCallbackOp(op)
            }
            AppLog.debug("Leaving callback op coroutine...")
        }

        playerChannel = Channel(Channel.UNLIMITED)
        playerJob = launch(Dispatchers.Main) {
            for (cmd in playerChannel) {
                handleCommand(cmd)
            }
            AppLog.debug("Leaving player cmd coroutine...")
        }
    }

    /**
     * Runs on the main thread inside the callback coroutine; with no callback set the op is
     * discarded, and the Boolean that onError returns is not used.
     */
    private fun handleCallbackOp(op: CallbackOp) {
        when (op) {
            is CallbackOp.OnPrepared -> playerCallback?.onPrepared()
            is CallbackOp.OnCompletion -> playerCallback?.onCompletion()
            is CallbackOp.OnBufferingUpdate -> playerCallback?.onBufferingUpdate(op.percent)
            is CallbackOp.OnVideoSizeChanged -> playerCallback?.onVideoSizeChanged(
                op.width,
                op.height
            )
            is CallbackOp.OnFirstFrameRendered -> playerCallback?.shouldRetry()
            is CallbackOp.OnError -> playerCallback?.onError(op.exception)
        }
    }

    /**
     * Runs on the main thread one command at a time, so player calls never overlap and the effects
     * follow the order of the public calls.
     */
    private fun handleCommand(cmd: PlayerCommand) {
        when (cmd) {
            is PlayerCommand.PreparePlayerCommand -> {
                if (logEnabled)
                    Log.i(TAG + hashCode(), "<< handleMessage CMD_PREPARE_PLAYER")

                // A second prepare for a player that already reached READY sends OnPrepared again
                // instead of building a new player.
                if (prepared) {
                    sendCallbackOp(CallbackOp.OnPrepared())
                } else {
                    openVideo(cmd.surfaceTexture)
                }
                if (logEnabled)
                    Log.i(TAG + hashCode(), ">> handleMessage CMD_PREPARE_PLAYER")
            }
            is PlayerCommand.PlayCommand -> {
                if (logEnabled)
                    Log.i(TAG + hashCode(), "<< handleMessage CMD_PLAY")
                Log.d(
                    TAG + hashCode(),
                    "MSG_PLAY exoPlayer playWhenReady = true, exoplayer: " + exoPlayer
                )
                // Play is ignored until the player has left PREPARING; when it does run, it
                // restarts from position 0 and marks both states PLAYING.
                if (isInPlaybackState) {
                    exoPlayer?.playWhenReady = true
                    exoPlayer?.seekTo(0)
                    Log.d(TAG + hashCode(), "Player.STATE_READY exoPlayer playWhenReady = true")
                    playbackState = STATE_PLAYING
                    targetState = STATE_PLAYING
                }
                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_PLAY")
            }
            is PlayerCommand.ResumeCommand -> {
                if (logEnabled) Log.i(TAG + hashCode(), "<< handleMessage CMD_RESUME")

                // Unlike play, resume also works while preparing: playWhenReady makes the player
                // start once ready, and playbackState stays PREPARING so the READY event can still
                // move it to PREPARED.
                targetState = STATE_PLAYING

                Log.d(TAG + hashCode(), "MSG_RESUME exoPlayer playWhenReady = true")
                exoPlayer?.playWhenReady = true
                if (playbackState != STATE_PREPARING) playbackState = STATE_PLAYING

                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_RESUME")
            }
            is PlayerCommand.PauseCommand -> {
                if (logEnabled) Log.i(TAG + hashCode(), "<< handleMessage CMD_PAUSE")

                targetState = STATE_PAUSED

                Log.d(TAG + hashCode(), "MSG_PAUSE exoPlayer playWhenReady = false")
                exoPlayer?.playWhenReady = false
                // Same rule as resume: PREPARING is kept so the READY event is still recognised as
                // the end of preparation.
                if (playbackState != STATE_PREPARING) playbackState = STATE_PAUSED

                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_PAUSE")
            }
            is PlayerCommand.StopCommand -> {
                if (logEnabled) Log.i(TAG + hashCode(), "<< handleMessage CMD_STOP")
                // Stop fully releases the player, and with it the channel reset drops every
                // command queued behind this one.
                targetState = STATE_STOPPED
                releasePlayer(true)
                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_STOP")
            }
            is PlayerCommand.MuteCommand -> {
                if (logEnabled) Log.i(TAG + hashCode(), "<< handleMessage CMD_MUTE")
                // Volume 0 mutes the player; muted is only recorded when setting the volume did
                // not throw, and with no player nothing changes.
                exoPlayer?.let { player ->
                    try {
                        player.volume = 0F
                        muted = true
                    } catch (e: IllegalStateException) {
                        CrashlyticsUtils.logException(e)
                    }
                }
                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_MUTE")
            }
            is PlayerCommand.UnmuteCommand -> {
                if (logEnabled) Log.i(TAG + hashCode(), "<< handleMessage CMD_UNMUTE")
                // 0.0 / ln(100.0) is 0, so the volume computed below is always 1.0, full volume.
                exoPlayer?.let { player ->
                    var volume = (1 - 0.0 / ln(100.0)).toFloat()
                    // An exception from setting the volume is swallowed, and muted is cleared
                    // either way.
                    try {
                        player.volume = volume
                    } catch (e: Exception) {

                    }
                    muted = false
                }
                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_UNMUTE")
            }
            is PlayerCommand.LoopingCommand -> {
                if (logEnabled)
                    Log.i(TAG + hashCode(), "<< handleMessage CMD_SET_LOOPING")
                try {
                    // The looping flag is read when the command runs, not when it was sent, so
                    // only the last setLooping value takes effect. A new player starts with the
                    // stored flag, and later changes are applied through a LoopingCommand after
                    // preparation.
                    exoPlayer?.repeatMode = if (looping) Player.REPEAT_MODE_ALL
                    else Player.REPEAT_MODE_OFF
                } catch (e: IllegalStateException) {
                    CrashlyticsUtils.logException(e)
                }
                if (logEnabled)
                    Log.i(TAG + hashCode(), ">> handleMessage CMD_SET_LOOPING")
            }

            is PlayerCommand.SeekCommand -> {
                if (logEnabled) Log.i(TAG + hashCode(), "<< handleMessage CMD_SEEK_TO")
                // The seek goes to the player without a state check; with no player it does
                // nothing.
                try {
                    seekToTime(cmd.timeMs)
                } catch (e: IllegalStateException) {
                    CrashlyticsUtils.logException(e)
                }
                if (logEnabled) Log.i(TAG + hashCode(), ">> handleMessage CMD_SEEK_TO")
            }
        }
    }

    /**
     * Tears down the current player if there is one; with none, nothing happens, not even the
     * channel reset. Passing false keeps targetState, which openVideo needs when it rebuilds the
     * player.
     */
    private fun releasePlayer(clearTargetState: Boolean) {
        exoPlayer?.apply {
            Log.d(
                TAG + this@ExoVideoGLSurfaceView.hashCode(),
                "release exoPlayer playWhenReady = false, cleartargetstate = $clearTargetState"
            )
            // Cancelling both coroutines and making fresh channels discards every queued command
            // and callback. When this is reached from a command, it cancels the coroutine running
            // that command; the command still finishes because nothing in it suspends, and later
            // commands go to the new channels.
            playerJob?.cancel()
            playerChannel.close()
            callbackJob?.cancel()
            callbackOpChannel.close()
            initChannels()

            // prepared is cleared before stop and release so the next prepare request builds a new
            // player.
            prepared = false
            playWhenReady = false
            stop()
            this@ExoVideoGLSurfaceView.playbackState = STATE_IDLE
            release()
            if (clearTargetState) {
                targetState = STATE_IDLE
            }
        }
        exoPlayer = null
    }

    /**
     * Builds a new player for videoUri that draws into the given texture; it is only reached from
     * a queued prepare command.
     */
    private fun openVideo(surfaceTexture: SurfaceTexture) {
        if (videoUri.isNull()) {
            Log.e(TAG, "openVideo error $videoUri $targetState")
            return
        }
        // Any earlier player is released first, with targetState kept.
        releasePlayer(false)
        val videoUri = videoUri ?: return

        try {
            // Output goes to a Surface wrapping the texture, audio is tagged as music with
            // audio-focus handling turned off, and the repeat mode follows the looping flag at
            // build time.
            exoPlayer = SimpleExoPlayer.Builder(context!!)
                .build().apply {
                    setVideoSurface(Surface(surfaceTexture))
                    setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                        .setUsage(com.google.android.exoplayer2.util.Util.getAudioUsageForStreamType(C.STREAM_TYPE_MUSIC))
                        .setContentType(com.google.android.exoplayer2.util.Util.getAudioContentTypeForStreamType(C.STREAM_TYPE_MUSIC))
                        .build(), false)
                    repeatMode = if (this@ExoVideoGLSurfaceView.looping) Player.REPEAT_MODE_ALL
                    else Player.REPEAT_MODE_OFF
                    // Registering this view routes the state, error and video events that drive
                    // the state fields here.
                    addListener(this@ExoVideoGLSurfaceView)
                    videoComponent?.addVideoListener(this@ExoVideoGLSurfaceView)
                    val dataSourceFactory = DefaultDataSourceFactory(context!!, "Exoplayer-local")
                    // A progressive source reads the URI as a single media file through the
                    // default data source factory.
                    val videoSource = com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                        dataSourceFactory
                    ).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(videoUri))
                    prepare(videoSource)
                    Log.d(
                        TAG + hashCode(),
                        "exoPlayer prepare"
                    )
                    // The player is left paused at position 0, so playback only begins on a later
                    // play or resume.
                    playWhenReady = false
                    seekTo(0)
                }
            // PREPARING is what lets the coming READY event count as the end of preparation.
            playbackState = STATE_PREPARING
            targetState = STATE_PREPARING
        } catch (t: Exception) {
            if (logEnabled) Log.w(TAG, "Unable to open content: $videoUri", t)
            playbackState = STATE_ERROR
            targetState = STATE_ERROR
            sendCallbackOp(CallbackOp.OnError(t))
        }
    }

    /**
     * The string is only parsed into a URI; nothing is opened until a prepare request.
     */
    fun setVideoPath(path: String) {
        setVideoURI(Uri.parse(path))
    }

    val videoSizeWidth: Int
        get() = contentSize.width

    val videoSizeHeight: Int
        get() = contentSize.height

    /**
     * Only stores the URI. A player that is already open keeps its old source, because the next
     * prepare, with prepared true, does not rebuild it.
     */
    fun setVideoURI(targetUri: Uri) {
        if (logEnabled)
            Log.i(TAG + hashCode(), "setVideoURI $targetUri")
        videoUri = targetUri
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        if (isInPlaybackState) {
            sendCommand(PlayerCommand.LoopingCommand())
        }
    }

    /**
     * In grid mode, video size changes are not passed on to the callback.
     */
    fun setVideoGrid(videoGrid: Boolean) {
        this.videoGrid = videoGrid
    }

    fun setPlayerCallback(callback: PlayerCallback?) {
        playerCallback = callback
    }

    /**
     * Does nothing while the renderer has no surface texture yet; onSurfaceTextureReady covers
     * that case later.
     */
    fun startPlayback() {
        glRenderer.getSurfaceTexture()?.let { preparePlayer(it) }
    }

    fun preparePlayer(surfaceTexture: SurfaceTexture) {
        Log.i(TAG + hashCode(), "start, isInPlaybackState = $isInPlaybackState")
        // Without a URI the texture is not kept and only targetState changes, so a later call must
        // pass the texture again.
        if (videoUri == null) {
            targetState = STATE_PREPARING
        } else {
            sendCommand(PlayerCommand.PreparePlayerCommand(surfaceTexture))
        }
    }

    fun play() {
        Log.i(TAG + hashCode(), "play")
        sendCommand(PlayerCommand.PlayCommand())
    }

    fun pause() {
        Log.i(
            TAG + hashCode(),
            "pause, isPlaying = $isPlaying, currentState = $playbackState, isInPlaybackState = $isInPlaybackState"
        )
        sendCommand(PlayerCommand.PauseCommand())
    }

    fun resume() {
        Log.i(TAG + hashCode(), "resume, isPlaying = $isPlaying")
        sendCommand(PlayerCommand.ResumeCommand())
    }

    /** Stops and releases the player through the command queue; the surface stays. */
    fun stop() {
        sendCommand(PlayerCommand.StopCommand())
    }

    /** Releases the player at once, dropping queued commands. */
    fun release() {
        releasePlayer(true)
    }

    fun mute() {
        sendCommand(PlayerCommand.MuteCommand())
    }

    fun unmute() {
        sendCommand(PlayerCommand.UnmuteCommand())
    }

    /**
     * Example: a player in PAUSED (4) or PLAYBACK_COMPLETED (5) counts as in playback; one still
     * PREPARING (1) does not.
     */
    private val isInPlaybackState: Boolean
        get() = exoPlayer != null && playbackState != STATE_ERROR &&
            playbackState != STATE_IDLE && playbackState != STATE_PREPARING

    private fun seekToTime(timeMs: Long) {
        exoPlayer?.seekTo(timeMs)
    }

    /**
     * The milliseconds are widened to Long and queued, so the seek runs after any commands already
     * waiting.
     */
    fun seekTo(timeMs: Int) {
        sendCommand(PlayerCommand.SeekCommand(timeMs.toLong()))
    }

    private fun sendCallbackOp(op: CallbackOp) {
        // trySend() fails on a closed channel, so an op sent during the short window of
        // release would be lost silently.
        callbackOpChannel.trySend(op)
    }

    /**
     * The Boolean result of trySend is not checked.
     */
    private fun sendCommand(cmd: PlayerCommand) {
        playerChannel.trySend(cmd)
    }

    /**
     * The player reports each new size here; the check runs in a main-thread coroutine, and zero
     * sizes and grid mode are filtered out before the callback op is queued.
     */
    override fun onVideoSizeChanged(
        newWidth: Int,
        newHeight: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        launch(Dispatchers.Main) {
            if (newWidth != 0 && newHeight != 0 && !videoGrid) {
                sendCallbackOp(CallbackOp.OnVideoSizeChanged(newWidth, newHeight))
            }
        }
    }

    override fun onRenderedFirstFrame() {
        sendCallbackOp(CallbackOp.OnFirstFrameRendered())
    }

    /**
     * Maps ExoPlayer states to this view's states and callbacks; the playWhenReady argument is not
     * used.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // READY counts as prepared only while playbackState is PREPARING; a READY that arrives
            // in any other state, such as after a seek or rebuffer, is only logged.
            Player.STATE_READY -> {
                if (logEnabled)
                    Log.i(TAG + hashCode(), "onPrepared $videoUri")

                // TODO: receive onstatechanged after seekto?
                if (this.playbackState != STATE_PREPARING) {
                    Log.e(
                        TAG,
                        "onPrepared error targetState $targetState currentState ${this.playbackState}"
                    )
                    return
                }

                this.playbackState = STATE_PREPARED
                prepared = true

                sendCallbackOp(CallbackOp.OnPrepared())
            }
            Player.STATE_ENDED -> {
                // Reaching the end while paused, or with a pause requested, gives no completion
                // callback; with REPEAT_MODE_ALL the player loops instead of reaching ENDED.
                if (this.playbackState != STATE_PAUSED && targetState != STATE_PAUSED) {
                    this.playbackState = STATE_PLAYBACK_COMPLETED
                    this.targetState = STATE_PLAYBACK_COMPLETED
                    sendCallbackOp(CallbackOp.OnCompletion())
                }
            }
            Player.STATE_BUFFERING -> {
                // Buffering reports ExoPlayer's buffered percentage, or 0 once the player is gone.
                val buffering = exoPlayer?.bufferedPercentage ?: 0
                sendCallbackOp(CallbackOp.OnBufferingUpdate(buffering))
            }
        }
    }

    /**
     * Any player error marks both states ERROR, which makes isInPlaybackState false, so play
     * commands are ignored until openVideo or a release resets the state.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        if (logEnabled)
            Log.e(TAG, "onPlayerError() called with $error")
        playbackState = STATE_ERROR
        targetState = STATE_ERROR
        sendCallbackOp(CallbackOp.OnError(error))
    }

    /**
     * Stop is queued after the superclass handles the destroyed surface, so commands already
     * waiting still run before the player is released.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        if (logEnabled) Log.i(TAG, "surfaceDestroyed")
        super.surfaceDestroyed(holder)
        sendCommand(PlayerCommand.StopCommand())
    }

    /**
     * A GL redraw is requested along with the normal view invalidation.
     */
    override fun invalidate() {
        requestRender()
        super.invalidate()
    }

    /**
     * Runs once the renderer's texture exists; a prepare is attempted at once, and it only reaches
     * the player if a URI is already set.
     */
    override fun onSurfaceTextureReady(surfaceTexture: SurfaceTexture) {
        preparePlayer(surfaceTexture)
    }

    override fun onContentSizeChanged(width: Int, height: Int) {
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
    }

    fun setRendererMode(mode: Int) {
        setRenderMode(mode)
    }

    fun setDashEffectEnabled(isEnabled: Boolean) {
        showDashEffect = isEnabled
    }

    /**
     * Receives events on the main thread in the order they were queued; the Boolean results are
     * not read by this view.
     */
    interface PlayerCallback {
        fun onPrepared()

        fun onError(t: Exception): Boolean

        fun onBufferingUpdate(percent: Int)

        fun onVideoSizeChanged(newWidth: Int, newHeight: Int)

        fun onCompletion()

        fun shouldRetry(): Boolean
    }
}
