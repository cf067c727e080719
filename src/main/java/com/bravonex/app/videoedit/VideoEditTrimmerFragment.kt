/*
 * Shows a video with a strip of preview frames and a two-handle range slider, so the user can pick
 * a start and end time to trim. Handle positions are stored as percents of the video length
 * (progressLow, progressHigh) and turned into the millisecond range (startTimeMs, endTimeMs).
 * Moving a handle seeks the player to the frame at that edge. Play and pause go through the
 * player's playWhenReady flag, and a coroutine timer moves a cursor from wall-clock time while
 * playback runs. The confirm button passes the chosen range to the host's PlaybackListener, and
 * setVideoPath must be called before the view is created, since setup reads the path.
 */
package com.bravonex.app.videoedit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.Player
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.databinding.AbstractVideoThumbBinding
import com.bravonex.app.databinding.VideoEditBinding2
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.VideoThumHorizontalScrollView
import com.bravonex.app.videoedit.view.VideoEditRangeSlider
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.image.ImageLoadOptions
import com.bravonex.baselib.hlistview.AbsHListView
import com.bravonex.baselib.util.AppLog
import com.bravonex.videolib.util.VideoClip
import com.bravonex.videolib.util.VideoLimits
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong

/**
 * Acts as the strip's scroll callback and the slider's range listener, and as its own coroutine
 * scope for the playback timer.
 */
class VideoEditTrimmerFragment : CommonBaseFragment(),
    VideoThumHorizontalScrollView.ThumbScrollCallback, VideoEditRangeSlider.RangeChangeListener,
    CoroutineScope {

    /**
     * Callbacks the host registers through setPlaybackListener; the cancel button calls onConfirm
     * and the confirm button calls onTrimFinished.
     */
    interface PlaybackListener {
        fun onConfirm()

        /**
         * Gets the chosen range in ms along with the full video length, taken from startTimeMs,
         * endTimeMs and videoDurationMs when the confirm button is pressed.
         */
        fun onTrimFinished(startTimeMs: Long, endTimeMs: Long, durationMs: Long)
    }

    companion object

    /**
     * With a SupervisorJob, a failed timer coroutine does not cancel the scope, and cancelling
     * this job in onDetach stops any timer still running.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Main.immediate runs launched timers on the main thread, and they start at once if the caller
     * is already on it.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    private var viewCache: HashMap<Int, View>? = null
    private lateinit var binding: VideoEditBinding2
    private var player: SimpleExoPlayer? = null
    private var videoPath: String? = null
    private var videoDurationMs: Long = 0
    /**
     * Handle positions as percents from 0 to 100 of the video length; the defaults select the
     * whole video.
     */
    private var progressLow: Float = 0f
    private var progressHigh: Float = 100f
    private var listener: PlaybackListener? = null
    private var startTimeMs: Long = 0
    private var endTimeMs: Long = 0

    //thumnail
    private var thumbDurationMs = 0
    // Cursor
    private var currentPositionMs: Long = 0
    /**
     * The running cursor timer, if any; it is replaced or cancelled only inside
     * synchronized(this).
     */
    private var playbackJob: Job? = null
    private var containerWidth = 0
    private var thumbPadding = 0
    private var gapPx = 0
    /**
     * The clip opened in setupViews, from which videoDurationMs is read.
     */
    private var mediaInfo: VideoClip? = null

    private val thumbList: MutableList<VideoClip> = ArrayList()
    private var needsReload: Boolean = true
    /**
     * Together with scrollOffset, this saves the strip's scroll position when scrolling stops, so
     * setupThumbnails can restore it when the view is rebuilt.
     */
    private var firstVisiblePosition: Int = 0
    private var scrollOffset: Int = 0
    /**
     * Preset range from the fragment arguments. The Long.MAX_VALUE default means no preset end, so
     * the min taken in onLoadingChanged ignores it.
     */
    private var presetStartTimeMs: Long = 0
    private var presetEndTimeMs: Long = Long.MAX_VALUE
    /**
     * Set when a scroll position is restored, so that the first onScroll afterwards also refreshes
     * the time labels.
     */
    private var pendingSeek: Boolean = false
    /**
     * Picks which edge onRangeChanged seeks to: the start when true, the end when false.
     */
    private var isLowThumbDragged: Boolean = true
    private var isDragging: Boolean = false
    private var isRangeEnabled: Boolean = true
    /**
     * Becomes true the first time loading finishes, so the preset range is applied only once.
     */
    private var isPlayerReady: Boolean = false

    private lateinit var mediaSource: MediaSource
    /**
     * Releases the player, drops the listener and cancels both the timer and the scope, so no
     * timer coroutine runs after the fragment is detached.
     */
    override fun onDetach() {
        super.onDetach()
        player?.release()
        listener = null
        playbackJob?.cancel()
        job.cancel()
    }

    /**
     * Must be called before onCreateView, because setupViews and setupPlayer read videoPath during
     * view creation.
     */
    fun setVideoPath(path: String?) {
        videoPath = path
        needsReload = true
    }

    fun setPlaybackListener(listener: PlaybackListener) {
        this.listener = listener
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(context), R.layout.fragment_video_edit_trimmer, container, false
        ) as VideoEditBinding2

        // The preset keys are read before setup, since the player listener later uses
        // presetStartTimeMs and presetEndTimeMs.
        val args = arguments
        args?.let {
            presetStartTimeMs = it.getLong("key_preliminary_video_start_time_ms", 0L)
            presetEndTimeMs = it.getLong("key_preliminary_video_end_time_ms", Long.MAX_VALUE)

        }
        // setupViews has to run before setupPlayer, because it sets videoDurationMs, which the
        // player listener uses to build the initial range.
        setupViews()
        setupPlayer()
        setupClickListeners()
        return binding.root
    }

    /**
     * Measures the layout, sets up the slider limits, opens the clip to read its length and builds
     * 15 thumbnails. With no video path, it opens MainPage, finishes the activity and returns
     * before any clip work.
     */
    private fun setupViews() {
        val appContext: Context = TheApplication.getAppContext()
        containerWidth = DensityUtils.getScreenWidth(appContext)
        thumbPadding = DensityUtils.dpToPx(appContext, 18f)
        gapPx = DensityUtils.dpToPx(appContext, 2f)
        binding.toastLayoutText.text =
            getString(R.string.trim_to_15_tip, VideoLimits.getMaxDurationMs() / 1000)
        val timeSlider: VideoEditRangeSlider = binding.timeSlider
        timeSlider.setProgressLow(progressLow.toDouble())
        timeSlider.setProgressHigh(progressHigh.toDouble())
        timeSlider.setOnSeekBarChangeListener(this)
        // The slider and the strip both use 15 thumbnails, so each thumbnail lines up with one
        // fifteenth of the slider's width.
        timeSlider.setThumbnailNum(15)
        // The slider enforces a selection between 1000 ms and the app's maximum trim length.
        timeSlider.setMinDuration(1000L)
        timeSlider.setMaxDuration(VideoLimits.getMaxDurationMs())
        val path: String? = videoPath
        if (path.isNullOrEmpty()) {
            val intent = Intent(activity, MainPage::class.java)
            activity?.let {
                it.startActivity(intent)
                it.finish()
            }
            return
        }
        val clip = VideoClip()
        clip.open(path, -1, -1)
        videoDurationMs = clip.getDuration()
        mediaInfo = clip
        binding.toastLayout.visibility = View.GONE
        binding.videoPlay.visibility = View.GONE
        setupThumbnails(15)
    }


    /**
     * Builds one VideoClip per thumbnail, spaced evenly in time, and hooks up the strip's adapter
     * and scroll listener. A count of 0 returns at once, which avoids dividing by zero below.
     */
    private fun setupThumbnails(thumbnailNum: Int) {
        if (thumbnailNum == 0) {
            return
        }
        // Each thumbnail gets an equal share of the screen width inside the side padding. For
        // example, a 1080 px screen with 54 px padding and 15 thumbnails gives (1080 - 108) / 15 =
        // 64 px each.
        val width: Int =
            (containerWidth - 2 * thumbPadding) / thumbnailNum
        val height = DensityUtils.dpToPx(TheApplication.getAppContext(), 50.0f)

        //all thumnails with same gaps
        thumbDurationMs = (videoDurationMs / thumbnailNum).toInt()
        thumbList.clear()
        for (i in 0 until thumbnailNum) {
            val clip = VideoClip()
            clip.path = videoPath
            clip.timeMs = thumbDurationMs * i
            thumbList.add(clip)
        }
        val scrollView: VideoThumHorizontalScrollView = binding.timeThumb
        scrollView.setThumnailNum(thumbnailNum)
        scrollView.setOnHSChangeListener(this)
        val layoutParams = scrollView.layoutParams
        layoutParams.height = height
        scrollView.layoutParams = layoutParams
        val adapter = ThumbAdapter(scrollView.context, width, height, thumbList)
        scrollView.setAdapter(adapter)
        scrollView.setOnScrollListener(object : AbsHListView.OnScrollListener {
            // A non-zero scroll state counts as dragging. When it returns to 0, the player goes
            // back to the range start and the current scroll position is saved for later rebuilds.
            override fun onScrollStateChanged(view: AbsHListView, scrollState: Int) {
                if (scrollState != 0) {
                    isDragging = true
                } else {
                    isDragging = false
                    player?.seekTo(startTimeMs)
                    val firstChild: View? = scrollView.getChildAt(0)
                    if (firstChild != null) {
                        scrollOffset = firstChild.left
                        firstVisiblePosition = view.firstVisiblePosition
                    }
                }
                // Runs for every state change, so the labels are refreshed both when a drag starts
                // and when it ends.
                updateTimeLabels(startTimeMs, endTimeMs)
            }

            override fun onScroll(
                view: AbsHListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Scrolling seeks to the start edge only while range dragging is enabled, which is
                // set through onRangeDragging.
                isLowThumbDragged = isRangeEnabled
                // The start depends only on progressLow and the video length, not on how far the
                // strip has scrolled.
                val startSeek = computeStartSeekMs()
                // selectionMs is the selection length, not an end time. The max with the absolute end
                // keeps endMs at least that long, and the min caps it at the video duration. With
                // 20000 ms, low 10 and high 60, the length is 10000 and the end is 12000.
                val selectionMs =
                    (videoDurationMs * (progressHigh / 100.0f - progressLow / 100.0f)).roundToLong()
                val endMs = Math.min(
                    Math.max((videoDurationMs * (progressHigh / 100.0f)).roundToLong(), selectionMs),
                    videoDurationMs
                )

                // After a restored scroll position, only the first onScroll refreshes the labels;
                // later calls just update the stored range.
                if (pendingSeek) {
                    updateTimeLabels(startSeek, endMs)
                    pendingSeek = false
                }
                startTimeMs = startSeek
                endTimeMs = endMs
            }
        })
        val firstVisible: Int = firstVisiblePosition
        // Restores a saved position only when the first visible thumbnail is past index 0. In that
        // case onLoadingChanged keeps the saved range instead of applying the preset.
        if (firstVisible > 0) {
            scrollView.setSelectionFromLeft(firstVisible, scrollOffset)
            pendingSeek = true
        }
    }

    /**
     * Sets the title to the selected length (end minus start) and sets the start and end labels,
     * all in the same decisecond format.
     */
    private fun updateTimeLabels(startMs: Long, endMs: Long) {
        val totalDuration: String = VideoLimits.formatDuration(
            endMs - startMs, 1000L, VideoLimits.getMaxDurationMs(),
            VideoLimits.TimeFormat.PRECISE_TO_DECISECOND
        )
        binding.titleBar.titleText.text= "Total $totalDuration"


        val startText =
            VideoLimits.formatDuration(
                startMs,
                1000L, VideoLimits.getMaxDurationMs(),
                VideoLimits.TimeFormat.PRECISE_TO_DECISECOND
            )
        val endText =
            VideoLimits.formatDuration(
                endMs,
                1000L, VideoLimits.getMaxDurationMs(),
                VideoLimits.TimeFormat.PRECISE_TO_DECISECOND
            )
        binding.startTime.text = startText
        binding.endTime.text = endText
    }

    /**
     * Creates the player and its listeners and prepares the video source. It does nothing if the
     * fragment has no context yet, which leaves player null, so every later player call is
     * skipped.
     */
    private fun setupPlayer() {
        val ctx = context ?: return
        val engine =
            SimpleExoPlayer.Builder(ctx).build()
        // EXACT seeking lands on the requested frame, not the nearest key frame, so the preview
        // shows the exact trim edge.
        engine.setSeekParameters(SeekParameters.EXACT)
        engine.setVolume(1.0f)
        player = engine

        val playerView: PlayerView = binding.exoPlayerView

        engine.addVideoListener(object : VideoListener {

            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            }

            override fun onRenderedFirstFrame() {
            }
        })


        engine.addListener(object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {
                // Runs once, the first time loading stops before the player is marked ready. A
                // restored scroll position keeps startTimeMs; otherwise the preset range is
                // applied to the player, the labels and the slider.
                if (!isLoading && !isPlayerReady) {
                    if (firstVisiblePosition > 0) {
                        player?.seekTo(startTimeMs)
                    } else {
                        startTimeMs = presetStartTimeMs
                        // The end is the preset start plus the smaller of the length limit and the
                        // video length, but never past the preset end or the video end. With a
                        // 15000 ms limit, a 40000 ms video, a preset start of 5000 and no preset
                        // end, it gives 20000.
                        endTimeMs =
                            Math.min(Math.min(presetStartTimeMs + Math.min(VideoLimits.getMaxDurationMs(), videoDurationMs), presetEndTimeMs), videoDurationMs)
                        player?.seekTo(startTimeMs)
                        updateTimeLabels(startTimeMs, endTimeMs)
                        // Changes the preset ms range into slider percents. A 5000 to 20000 ms
                        // range on a 40000 ms video gives low 12.5 and high 50; a zero-length
                        // video falls back to 0 and 100.
                        progressLow =
                            if (videoDurationMs > 0) (startTimeMs.toFloat() * 100 / videoDurationMs) else 0f
                        progressHigh =
                            if (videoDurationMs > 0) (endTimeMs.toFloat() * 100 / videoDurationMs) else 100f
                        binding.timeSlider.setProgressLow(progressLow.toDouble())
                        binding.timeSlider.setProgressHigh(progressHigh.toDouble())
                        binding.endTime.text =
                            VideoLimits.formatDuration(
                                endTimeMs,
                                1000L, VideoLimits.getMaxDurationMs(),
                                VideoLimits.TimeFormat.PRECISE_TO_DECISECOND
                            )
                        binding.startTime.text =
                            VideoLimits.formatDuration(
                                startTimeMs,
                                1000L,
                                VideoLimits.getMaxDurationMs(),
                                VideoLimits.TimeFormat.PRECISE_TO_DECISECOND
                            )
                        // Places the labels under the handles from the slider's current pixel
                        // offsets.
                        layoutTimeLabels(
                            binding.timeSlider.offsetLow,
                            binding.timeSlider.offsetHigh
                        )
                    }
                    binding.exoPlayerView.visibility = View.VISIBLE
                    isPlayerReady = true
                }
            }

            override fun onSeekProcessed() {
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // These are ExoPlayer's playback states: 2 is buffering, 3 is ready, 4 is ended.
                // Any other state hides the play button.
                when (playbackState) {
                    2 -> {
                        binding.videoPlay.visibility = View.GONE
                        // While buffering during playback, the timer stops and the range handles
                        // come back, so the wall-clock cursor does not move ahead of a stalled
                        // video.
                        if (playWhenReady) {
                            resetPlaybackTimer()
                            binding.timeSlider.setRangeSlideVisible(true)
                        }
                    }

                    3 -> {
                        // When ready and paused, the play button shows unless a drag is going on.
                        // When ready and playing, the timer starts and the range handles hide.
                        binding.videoPlay.visibility = if (playWhenReady || isDragging) View.GONE else View.VISIBLE
                        if (playWhenReady) {
                            startPlaybackTimer()
                            binding.timeSlider.setRangeSlideVisible(false)
                        }
                    }

                    4 -> binding.videoPlay.visibility = View.VISIBLE
                    else -> binding.videoPlay.visibility = View.GONE
                }
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            }

            override fun onPlayerError(error: ExoPlaybackException) {
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            }

            override fun onIsPlayingChanged(isLooping: Boolean) {
            }

            override fun onPositionDiscontinuity(seekProcessed: Int) {
            }

        })

        // The source is prepared only for a non-empty path. Playback does not start until
        // startPlayback sets playWhenReady.
        if (!videoPath.isNullOrEmpty()) {
            mediaSource = ProgressiveMediaSource.Factory(
                DefaultDataSourceFactory(ctx, "sampleapp")
            ).createMediaSource(Uri.parse(videoPath))
            engine.prepare(mediaSource, true, false)
        }
        playerView.setPlayer(engine)
    }

    /**
     * Cancel calls onConfirm, confirm reports the range, the play button starts playback and a tap
     * on the player area pauses it.
     */
    private fun setupClickListeners() {
        binding.titleBar.cancelContainer.setOnClickListener(View.OnClickListener { listener?.onConfirm() })
        binding.titleBar.confirmContainer.setOnClickListener(View.OnClickListener { notifyProgress() })

        binding.videoPlay.setOnClickListener(View.OnClickListener {
            if (!isPlayingNow()) startPlayback()
        })
        binding.playerLayout.setOnClickListener(View.OnClickListener {
            if (isPlayingNow()) pausePlayback()
        })
    }

    /**
     * Hides the thumbnail overlay and plays from the start of the range. The timer is started by
     * the ready-state callback, not here.
     */
    private fun startPlayback() {
        binding.videoThumb.visibility = View.GONE
        currentPositionMs = startTimeMs
        val engine: SimpleExoPlayer? = player
        if (engine != null) {
            engine.seekTo(currentPositionMs)
            engine.setPlayWhenReady(true)
        }
    }

    /**
     * Pausing also moves the cursor back to the range start and brings the range handles back.
     */
    private fun pausePlayback() {
        player?.setPlayWhenReady(false)
        resetPlaybackTimer()
        currentPositionMs = startTimeMs
        binding.timeSlider.setRangeSlideVisible( true)
    }

    /**
     * "Playing" here means the player wants to play, so it is also true while buffering.
     */
    private fun isPlayingNow(): Boolean {
        val engine: SimpleExoPlayer? = player
        return engine != null && engine.getPlayWhenReady()
    }

    /**
     * Touching a handle pauses playback and marks a drag, so onRangeChanged will seek to the edge
     * being moved.
     */
    override fun onRangeTouchStart() {
        if (isPlayingNow()) {
            pausePlayback()
        }
        binding.videoThumb.visibility = View.GONE
        isDragging = true
    }

    /**
     * Records which handle moved by comparing each new percent with the stored one. If both
     * changed at once, the high handle wins, because its check runs last.
     */
    override fun onRangeChanged(
        slider: VideoEditRangeSlider?,
        progressLeft: Float,
        progressRight: Float,
        leftOffset: Int,
        rightOffset: Int
    ) {
        if (progressLow != progressLeft) {
            progressLow = progressLeft
            isLowThumbDragged = true
        }
        if (progressHigh != progressRight) {
            progressHigh = progressRight
            isLowThumbDragged = false
        }
        // The range in ms follows the handles, as the strip's onScroll computes it.
        startTimeMs = computeStartSeekMs()
        // The end is capped at the video length. At 20000 ms and high 60, it gives 12000.
        endTimeMs = Math.min((videoDurationMs * (progressHigh / 100.0f)).roundToLong(), videoDurationMs)
        currentPositionMs = startTimeMs
        updateTimeLabels(startTimeMs, endTimeMs)
        layoutTimeLabels(leftOffset, rightOffset)
        // Only during a drag does the player seek to the moving edge. pausePlayback then moves the
        // cursor back to the range start.
        if (isDragging) {
            player?.let { engine ->
                val seekMs = if (isLowThumbDragged) startTimeMs else endTimeMs
                AppLog.debug("onProgressChanged() seekTo($seekMs)")
                engine.seekTo(seekMs)
                pausePlayback()
            }
        }
    }

    /**
     * Places the start label at the left handle and the end label to the left of the right
     * handle's offset, and pushes them apart when they would overlap. With offsets 100 and 500 and
     * 80 px labels, 180 is at most 416, so the end label goes to 420 and the start stays at 100.
     */
    private fun layoutTimeLabels(leftOffset: Int, rightOffset: Int) {
        var leftMargin = leftOffset
        var endMargin = rightOffset
        // The labels would overlap when the start label's right edge goes past the end label's
        // left edge minus the gap. With offsets 300 and 400, 80 px labels and a 4 px gap, 380 is
        // more than 316, so the start label moves to 220, ending at its handle.
        if (leftMargin + binding.startTime.width > endMargin - binding.endTime.width - gapPx) {
            leftMargin -= binding.startTime.width
            // If the end label would cross the right padding, it is pinned there and the start
            // label is pushed left to keep the gap. Otherwise, if the start label hits the left
            // padding, it is pinned there and the end label is pushed right.
            if (endMargin + thumbPadding + binding.endTime.width >= containerWidth) {
                endMargin = (containerWidth - thumbPadding) - binding.endTime.width
                leftMargin = Math.min(
                    leftMargin,
                    (endMargin - gapPx) - binding.startTime.width
                )
            } else if (leftMargin <= thumbPadding) {
                leftMargin = thumbPadding
                endMargin = Math.max(
                    endMargin,
                    (leftMargin + gapPx) + binding.startTime.width
                )
            }
        } else {
            endMargin -= binding.endTime.width
        }
        val startParams =
            binding.startTime.layoutParams as RelativeLayout.LayoutParams
        startParams.leftMargin = leftMargin
        binding.startTime.layoutParams = startParams
        val endParams =
            binding.endTime.layoutParams as RelativeLayout.LayoutParams
        endParams.leftMargin = endMargin
        binding.endTime.layoutParams = endParams
    }

    /**
     * Callback when trimming handles are released and reports if selection is too short.
     */
    override fun onRangeReleased(shortSelection: Boolean) {
        // Ends the drag state and shows the play button, warning the user when the slider reports
        // the selection as too short.
        isDragging = false
        binding.videoPlay.visibility = View.VISIBLE
        if (shortSelection) {
            Toast.makeText(
                activity, R.string.video_editor_trim_least_time_notif,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Cancels any running timer before launching a new one, so only one cursor timer runs at a
     * time.
     */
    private fun startPlaybackTimer() {
        synchronized(this) {
            playbackJob?.cancel()
            playbackJob = launch {
                executeVideoPlaybackTimer()
            }
        }
    }

    /**
     * Moves currentPositionMs by wall-clock time since playback started, not by the player's
     * position, and redraws the slider about every 50 ms. The range is captured at the start, so
     * later changes do not change when this run stops.
     */
    private suspend fun executeVideoPlaybackTimer() {
        val playbackEndMs = endTimeMs
        val playbackStartMs = startTimeMs
        val startWallClockMs = System.currentTimeMillis()

        delay(50L)
        do {
            currentPositionMs = playbackStartMs + (System.currentTimeMillis() - startWallClockMs)
            withContext(Dispatchers.Main) {
                binding.timeSlider.redraw()
            }
            // Stops when the next tick would pass the range end or the video end. For a 5000 to
            // 20000 ms range, the loop ends once the cursor passes 19950.
            if (currentPositionMs + 50L <= playbackEndMs && currentPositionMs + 50L <= videoDurationMs) {
                delay(50L)
            } else {
                break
            }
        } while (true)
        // At the end of the range, playback pauses only if it is still running, and the start is
        // recomputed from the low handle.
        withContext(Dispatchers.Main) {
            if (isPlayingNow()) {
                pausePlayback()
                startTimeMs = computeStartSeekMs()
                currentPositionMs = startTimeMs
            }
        }
    }

    /**
     * Stops the timer and redraws once, so the slider shows the current cursor position.
     */
    private fun resetPlaybackTimer() {
        synchronized(this) {
            playbackJob?.cancel()
            binding.timeSlider.redraw()
        }
    }

    /**
     * The fraction of the selected range the cursor has covered. With a 5000 to 20000 ms range and
     * the cursor at 8000, it is 3000 / 15000 = 0.2.
     */
    override fun getCursorRatio(): Float {
        return (currentPositionMs - startTimeMs).toFloat() / (endTimeMs - startTimeMs)
    }

    override fun onRangeDragging(enabled: Boolean) {
        isRangeEnabled = enabled
    }

    /**
     * Waits for the end label's next layout pass, so the label widths used for placement are
     * measured. The listener removes itself, so it runs once per call.
     */
    override fun onOffsetsChanged(leftOffset: Int, rightOffset: Int) {
        binding.endTime.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutTimeLabels(leftOffset, rightOffset)
                binding.endTime.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    override fun getDuration(): Long {
        return videoDurationMs
    }

    /**
     * True while the player is set to play, including while it buffers; false after the player is
     * released.
     */
    fun isVideoPlaying(): Boolean {
        return player?.getPlayWhenReady() == true
    }


    private fun notifyProgress() {
        listener?.onTrimFinished(startTimeMs, endTimeMs, videoDurationMs)
    }

    fun setInitProgressVisible(visible: Boolean) {
        binding.videoEditorProcessInitProgress.visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Releases the player and clears it, so later calls that go through player become no-ops until
     * a new view calls setupPlayer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
        clearViewCache()
    }

    /**
     * Changes the low handle's percent into ms and never returns less than 0. At 20000 ms and low
     * 25, it gives 5000.
     */
    private fun computeStartSeekMs(): Long {
        return (videoDurationMs * (progressLow / 100.0f)).roundToLong().coerceAtLeast(0L)
    }

    /**
     * Gives the strip one view per VideoClip, each of a fixed size, showing the video frame at
     * that clip's time.
     */
    private class ThumbAdapter(
        private val context: Context, private val itemWidth: Int,
        private val itemHeight: Int, private val thumbs: List<VideoClip>
    ) : BaseAdapter() {
        override fun getItem(position: Int): Any {
            return getThumbItem(position)
        }

        override fun getCount(): Int {
            return thumbs.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: ThumbViewHolder
            val view: View
            // Reused rows keep their ThumbViewHolder in the view's tag, so the layout is inflated
            // and sized only once per row view.
            if (convertView != null) {
                view = convertView
                holder = convertView.tag as ThumbViewHolder
            } else {
                holder = ThumbViewHolder()
                val binding = DataBindingUtil.inflate<ViewDataBinding>(
                    LayoutInflater.from(context), R.layout.video_thumb_item,
                    null, false
                ) as AbstractVideoThumbBinding
                holder.thumbView = binding.videoThum
                val imageView: ImageView? = holder.thumbView
                if (imageView != null) {
                    imageView.layoutParams = holder.thumbView?.layoutParams?.apply {
                        width = itemWidth
                        height = itemHeight
                    }
                }
                view = binding.root
                view.tag = holder
            }
            val thumb: VideoClip = thumbs[position]
            holder.thumbView?.let { imageView ->
                imageView.tag = thumb
                // Glide's frame option takes microseconds, so the ms time is multiplied by 1000.
                // Frames are not written to the disk cache and are decoded at the thumbnail's
                // size.
                Glide.with(context)
                    .asBitmap()
                    .load(thumb.path)
                    .apply(
                        RequestOptions()
                            .frame(thumb.timeMs * 1000L)
                    )
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .placeholder(ImageLoadOptions.getPlaceholder())
                    .override(itemWidth, itemHeight)
                    .into(imageView)
            }
            return view
        }

        fun getThumbItem(position: Int): VideoClip {
            return thumbs[position]
        }

    }

    private class ThumbViewHolder {
        var thumbView: ImageView? = null
    }
}
