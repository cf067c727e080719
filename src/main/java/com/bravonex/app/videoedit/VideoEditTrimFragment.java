/*
 * Lets the user pick a start and end time within a video and reports that range through
 * TrimListener. initViews mutes the music stream, reads the clip's duration, fills a horizontal
 * strip with frame thumbnails and attaches the VideoView listeners. The first onPrepared derives
 * the initial range from the preliminary arguments and pushes it into the range slider as
 * percents. Slider callbacks turn those percents into startMs and endMs, move the time labels and
 * scrub the paused video. The play button starts a PlaybackThread that estimates the position from
 * the wall clock and messages uiHandler to redraw or to pause at the range end. setVideoPath must
 * be called before the view is created, and onClick does nothing until the player has prepared or
 * failed.
 */
package com.bravonex.app.videoedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.release.VideoThumHorizontalScrollView;
import com.bravonex.app.videoedit.view.VideoEditRangeSlider;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.hlistview.AbsHListView;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.videolib.core.VideoEditor;
import com.bravonex.videolib.core.extractor.IFrameExtractor;
import com.bravonex.videolib.thumbnail.VideoThumbnailUtils;
import com.bravonex.videolib.util.VideoClip;
import com.bravonex.videolib.util.VideoLimits;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditTrimFragment extends CommonBaseFragment implements
        View.OnClickListener, View.OnTouchListener, VideoThumHorizontalScrollView.ThumbScrollCallback,
        VideoEditRangeSlider.RangeChangeListener {

    /**
     * Receives the chosen range or a cancel; cleared in onDetach, so confirmTrim and the cancel
     * button do nothing after detaching.
     */
    private TrimListener trimListener;

    private Object errorLock = new Object();
    private Object seekLock = new Object();
    private Object progressLock = new Object();
    /**
     * Set only by the player's error listener, which also notifies errorLock.
     */
    private AtomicBoolean playerError = new AtomicBoolean(false);

    /**
     * Range ends as percents of durationMs (0 to 100), as reported by timeSlider; startMs and
     * endMs are derived from them.
     */
    private float progressLow = 0;
    private float progressHigh = 100;
    private boolean soundOn = false;
    private boolean prepared = false;
    private boolean leftDragging;
    private boolean scrolling;
    /**
     * One of the TRIMMER_ constants; onRangeChanged scrubs the video only while it is
     * TRIMMER_DRAGGING.
     */
    private int playState = TRIMMER_BEFORE_PLAY;
    /**
     * currentMs is the estimated play position, written by PlaybackThread off the UI thread and
     * reset to startMs on the UI thread.
     */
    private int currentMs = 0, durationMs;

    private int startMs, endMs;

    private AudioManager audioManager;
    private int savedVolume;

    private ImageView thumbImage;

    private int screenWidth;
    private TextView titleView;
    private TextView startTimeView;
    private TextView endTimeView;

    private int sidePadding;
    private int labelGap;
    private VideoView videoView;
    private VideoClip videoInfo;

    private String videoPath;
    private ImageView soundButton;
    private RelativeLayout playerLayout;
    private RelativeLayout toastLayout;
    private MediaPlayer mediaPlayer;
    private VideoEditRangeSlider timeSlider;
    private int videoWidth, videoHeight;

    private IFrameExtractor frameExtractor;
    private int thumbStep;
    private VideoThumHorizontalScrollView thumbScroll;
    private ThumbAdapter thumbAdapter;
    private List<VideoClip> thumbItems;
    private Bitmap thumbBitmap;

    private LinearLayout playButtonLayout;

    /**
     * Read from the fragment arguments; the end defaults to Integer.MAX_VALUE so it never limits
     * the end computed in onPrepared.
     */
    private int preliminaryStartMs = 0;
    private int preliminaryEndMs = Integer.MAX_VALUE;

    private boolean BlockOncreat = false;

    private static final int TRIMMER_PLAYING = 1;
    private static final int TRIMMER_PAUSEED = 2;
    private static final int TRIMMER_DRAGGING = 3;

    private static final int TRIMMER_RELASED = 6;
    private static final int TRIMMER_BEFORE_PLAY = 0;

    private static final int MSG_HIDE_PLAY_BUTTON = 1001;
    private static final int MSG_THUMBNAIL_LOADED = 1002;
    private static final int MSG_PROGRESS_UPDATE = 1003;

    /**
     * PlaybackThread refreshes the slider only when its estimate has moved at least this far, and
     * treats the range as finished once fewer than this many ms remain.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 50;

    private int savedFirstVisible = -1;

    private VideoEditor videoEditor = null;

    private boolean unusedFlag = true;

    /**
     * First visible thumbnail and its left edge, saved when scrolling stops; a value above zero
     * also tells onPrepared to keep the current startMs instead of the preliminary one.
     */
    private int savedFirstPosition = -1;
    private int savedLeft = -1;

    private class ThumbHolder {
        public ImageView thumbView;
    }

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * fragment; PlaybackThread posts to it so that all view work stays on that thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Sent by PlaybackThread near the end of the range: a playing video is paused and the
            // position is reset to the range start.
            case MSG_HIDE_PLAY_BUTTON:
                if (videoView.isPlaying()) {
                    pausePlayback();
                    startMs = computeStartMs();
                    currentMs = startMs;
                }
                break;
            case MSG_THUMBNAIL_LOADED:
                // The thumbnail's key is the decimal text of arg1, and the bitmap comes in obj.
                final String path = "" + msg.arg1;
                timeSlider.addThumbnail(path, (Bitmap) msg.obj);
                break;

            case MSG_PROGRESS_UPDATE:
                timeSlider.redraw();
                break;
            }
        }
    };

    @Override
    public boolean isPlaying() {
        return isVideoPlaying();
    }

    /**
     * Example: progressLow 25 and durationMs 60000 give 0.25 × 60000 = 15000 ms; the max keeps the
     * result at or above zero.
     */
    private int computeStartMs() {
        float progress = progressLow / 100;

        int seekMs = Math.max(Math.round(durationMs * progress), 0);
        return seekMs;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setTrimListener(TrimListener trimListener) {
        this.trimListener = trimListener;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops playback, the thread and the extractors before the listener is dropped.
        releaseResources();

        trimListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ll = null;
        // One retry after requesting garbage collection; if both attempts throw, ll stays null.
        try {
            ll = inflater.inflate(R.layout.fragment_video_edit_trim, container, false);
        } catch (InflateException e) {
            // Free memory and retry the inflation once
            System.gc();
            System.gc();
            try {
                ll = inflater.inflate(R.layout.fragment_video_edit_trim, container, false);
            } catch (InflateException e1) {
                e1.printStackTrace();
            }
        }

        ll.setOnTouchListener(this);

        // Without arguments the preliminary range stays 0 to Integer.MAX_VALUE.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            preliminaryStartMs = bundle.getInt("key_preliminary_video_start_time_ms",
                    0);
            preliminaryEndMs = bundle.getInt("key_preliminary_video_end_time_ms",
                    Integer.MAX_VALUE);
        }

        initViews(ll);
        bindButtons(ll);

        return ll;

    }

    public void onPause() {
        super.onPause();

        // Before preparation there is no player state to pause or restore.
        if (prepared)
            pausePlayback();
    }

    public void onResume() {
        super.onResume();

        // resumePlayback only shows a frame at the range start; it does not continue playing.
        if (prepared)
            resumePlayback();
    }

    private void bindButtons(View ll) {
        ll.findViewById(com.bravonex.cloudlib.R.id.btn_cancel).setOnClickListener(this);
        ll.findViewById(R.id.btn_check).setOnClickListener(this);

    }

    private void initViews(View ll) {
        // The user's music volume is saved and then muted. It is restored in the delayed task that
        // runs after the first prepare, or when the video cannot be loaded.
        audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        screenWidth = DensityUtils.getScreenWidth(TheApplication.getAppContext());
        sidePadding = DensityUtils.dp2px(TheApplication.getAppContext(), 18);
        labelGap = DensityUtils.dp2px(TheApplication.getAppContext(), 2);

        playerLayout = (RelativeLayout) ll.findViewById(R.id.playerLayout);
        playerLayout.setOnClickListener(this);

        toastLayout = (RelativeLayout) ll.findViewById(R.id.toast_layout);
        TextView toastText = (TextView) ll.findViewById(R.id.toast_layout_tv);
        toastText.setText(getString(R.string.trim_to_15_tip,
                VideoLimits.getMaxDuration() / 1000));
        videoView = (VideoView) ll.findViewById(R.id.videoview);
        startTimeView = (TextView) ll.findViewById(R.id.starttime);
        endTimeView = (TextView) ll.findViewById(R.id.endtime);
        titleView = (TextView) ll.findViewById(R.id.title);
        soundButton = (ImageView) ll.findViewById(R.id.sound_state);
        soundButton.setOnClickListener(this);
        if (soundOn) {
            soundButton.setBackgroundResource(R.drawable.icn_soundon);
        } else {
            soundButton.setBackgroundResource(R.drawable.icn_soundoff);
        }

        timeSlider = (VideoEditRangeSlider) ll.findViewById(R.id.time_slider);

        timeSlider.setProgressLow(progressLow);
        timeSlider.setProgressHigh(progressHigh);
        timeSlider.setOnSeekBarChangeListener(this);
        timeSlider.setThumbnailNum(15);
        timeSlider.setMinDuration(1000L);
        timeSlider.setMaxDuration((int) VideoLimits.getMaxDuration());

        videoInfo = new VideoClip();
        // With no path the fragment cannot work: the volume is given back, the main page is
        // started, the activity finishes and the rest of the setup is skipped.
        if (videoPath == null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            Intent intent = new Intent(getActivity(), MainPage.class);
            getActivity().startActivity(intent);
            getActivity().finish();

            return;
        } else {
            // durationMs comes from this load; every percent-to-ms conversion and the thumbnail
            // spacing depend on it.
            videoInfo.load(videoPath, -1, -1);
            durationMs = (int) videoInfo.getDuration();
        }

        toastLayout.setVisibility(View.GONE);
        playButtonLayout = (LinearLayout) ll.findViewById(R.id.video_play);
        playButtonLayout.setVisibility(View.GONE);
        playButtonLayout.setOnClickListener(this);

        thumbImage = (ImageView) ll.findViewById(R.id.videoviewThumb);

        // The path is set 100 ms later, after this method has attached the listeners below, so
        // onPrepared and onError are in place when loading begins.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                videoView.setVideoPath(videoPath);
                videoView.seekTo(0);
            }
        }, 100);


        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.show3(getActivity(), "Video Error");
                synchronized (errorLock) {
                    playerError.set(true);
                    errorLock.notifyAll();
                }
                // Marking the player prepared after an error lets onClick react again and makes a
                // later onPrepared return at once.
                prepared = true;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only the first preparation sets up the range; a later prepare of the same
                // VideoView returns here so the user's range is kept.
                if (prepared == true)
                    return;

                mediaPlayer = mp;

                videoView.start();
                // A saved scroll position means the range was already chosen, so playback only
                // returns to startMs.
                if (savedFirstPosition > 0) {
                    videoView.seekTo(startMs);
                } else {
                    startMs = preliminaryStartMs;
                    // The end is the smallest of start plus the maximum duration, the clip length
                    // and the preliminary end. Example: start 5000, limit 15000, duration 12000,
                    // no preliminary end gives min(20000, 12000, MAX_VALUE) = 12000.
                    endMs = Math.min(Math.min(preliminaryStartMs
                            + (int) VideoLimits.getMaxDuration(), durationMs), preliminaryEndMs);
                    videoView.seekTo(startMs);

                    updateTimeLabels(startMs, endMs);

                    // The ms values are turned back into whole percents for the slider; start 5000
                    // of 12000 gives round(41.67) = 42.
                    progressLow = Math.round((100f * ((float) startMs)) / ((float) durationMs));
                    progressHigh = Math.round((100f * ((float) endMs)) / ((float) durationMs));

                    timeSlider.setProgressLow(progressLow);
                    timeSlider.setProgressHigh(progressHigh);
                    endTimeView.setText(VideoLimits.formatTime(endMs));
                    startTimeView.setText(VideoLimits.formatTime(startMs));
                    layoutTimeLabels(timeSlider.getOffsetLow(), timeSlider.getOffsetHigh());
                }

                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                prepared = true;
                playButtonLayout.setVisibility(View.VISIBLE);
                // Starting and pausing 100 ms later puts a frame on screen while the stream is
                // still muted; the user's volume is restored in that same step.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        videoView.pause();
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                savedVolume, 0);
                    }
                }, 100L);

            }
        });

        // At the end of the clip the player is paused and moved back to the range start taken from
        // progressLow.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(android.media.MediaPlayer mp) {
                pausePlayback();
                startMs = computeStartMs();
                currentMs = startMs;
                videoView.seekTo(currentMs);
            }
        });

        setupThumbnails(ll, 15);
    }

    private void setupThumbnails(View ll, int totalThums) {
        if (totalThums == 0)
            return;

        // Example: screen 1080 px and sidePadding 54 px give (1080 − 108) / 15 = 64 px per
        // thumbnail, integer division dropping the remainder.
        int thumbWidth = (screenWidth - sidePadding * 2) / totalThums;
        int thumbHeight = DensityUtils.dp2px(TheApplication.getAppContext(), 50);
        // Thumbnails are evenly spaced in time: 30000 ms over 15 gives a step of 2000, so frames
        // are taken at 0, 2000, … 28000.
        thumbStep = durationMs / totalThums;

        thumbItems = new ArrayList<VideoClip>();
        for (int i = 0; i < totalThums; i++) {
            VideoClip thumbInfo = new VideoClip();
            thumbInfo.path = videoPath;
            thumbInfo.timeMs = thumbStep * i;
            thumbItems.add(thumbInfo);
        }

        thumbScroll = (VideoThumHorizontalScrollView) ll.findViewById(R.id.time_thumb);
        thumbScroll.setThumnailNum(totalThums);
        thumbScroll.setOnHSChangeListener(this);
        ViewGroup.LayoutParams layoutParams = thumbScroll.getLayoutParams();
        layoutParams.height =  thumbHeight;
        thumbScroll.setLayoutParams(layoutParams);

        thumbAdapter = new ThumbAdapter(thumbWidth, thumbHeight);
        thumbScroll.setAdapter(thumbAdapter);

        thumbScroll.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView scrollView, int scrollState) {
                // 0: scrolling has stopped
                if (scrollState == 0) {
                    // When the strip stops, the video shows the range start and the strip position
                    // is saved so it can be restored by setSelectionFromLeft.
                    videoView.seekTo(startMs);
                    View firstView = thumbScroll.getChildAt(0);
                    if (firstView != null) {
                        savedLeft = firstView.getLeft();
                        savedFirstPosition = scrollView.getFirstVisiblePosition();
                    }

                }
                updateTimeLabels(startMs, endMs);
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // leftDragging follows the scrolling flag set by the scroll view's callback.
                if (scrolling == true)
                    leftDragging = true;
                else
                    leftDragging = false;

                startMs = computeStartMs();

                // durationPre is the range length and seekToMs the range end, in ms. Example:
                // duration 60000, low 10, high 35 give 15000 and 21000, so endMs becomes 21000,
                // capped at the duration.
                int durationPre = Math.round(durationMs * (progressHigh / 100 - progressLow / 100));
                int seekToMs = Math.round(durationMs * (progressHigh / 100));
                endMs = Math.min(Math.max(seekToMs, durationPre), durationMs);

                if (pendingSeek) {
                    updateTimeLabels(startMs, endMs);
                    pendingSeek = false;
                }
            }
        });

        // After restoring the scroll position, pendingSeek makes the next onScroll refresh the
        // labels once.
        if (savedFirstPosition > 0) {
            thumbScroll.setSelectionFromLeft(savedFirstPosition, savedLeft);
            pendingSeek = true;
        }
    }

    /**
     * Shows the range length as the title and both ends below the slider; for 3000 to 18000 the
     * title shows the formatted 15000 ms.
     */
    private void updateTimeLabels(int from, int to) {
        String label = "";
        int durationDelta = to - from;

        label = VideoLimits.formatTime(durationDelta);
        titleView.setText("Total " + label);
        startTimeView.setText(VideoLimits.formatTime(from));
        endTimeView.setText(VideoLimits.formatTime(to));
    }

    private void startPlayback() {
        // The sound toggle decides between full volume and silence.
        setVolumeLevel(soundOn ? 100 : 0);
        thumbImage.setVisibility(View.GONE);
        playButtonLayout.setVisibility(View.GONE);
        currentMs = startMs;
        videoView.start();
        videoView.seekTo(startMs);

        // Only one PlaybackThread runs; pausePlayback clears the field so the next start creates a
        // new one.
        if (playbackThread == null) {
            playbackThread = new PlaybackThread();
            new Thread(playbackThread).start();
        }

        // Wakes a PlaybackThread that is waiting on seekLock after reaching the range end.
        synchronized (seekLock) {
            seekLock.notifyAll();
        }

        timeSlider.setRangeSlideVisible(false);
        playState = TRIMMER_PLAYING;
    }

    private void pausePlayback() {
        playButtonLayout.setVisibility(View.VISIBLE);
        videoView.pause();

        // Stopping also notifies seekLock, so a thread waiting at the range end wakes and exits.
        if (playbackThread != null) {
            playbackThread.stop();
            playbackThread = null;
        }

        // Reset so getPlaybackProgress reports 0 while paused.
        currentMs = startMs;
        timeSlider.setRangeSlideVisible(true);

        playState = TRIMMER_PAUSEED;
    }

    private void resumePlayback() {
        playButtonLayout.setVisibility(View.VISIBLE);

        // Both branches seek to startMs; the paused branch also moves currentMs back to the range
        // start.
        if (playState != TRIMMER_PAUSEED)
            videoView.seekTo(startMs);
        else {
            currentMs = startMs;
            videoView.seekTo(currentMs);
        }

        videoView.start();
        // A brief start and pause draws the frame at the seek position without continuing
        // playback.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                videoView.pause();
            }
        }, 100);
        thumbImage.setVisibility(View.GONE);
    }

    private boolean isVideoPlaying() {

        return videoView.isPlaying();
    }

    /**
     * Each release is guarded by a null check, so it can run when setup stopped early, such as
     * when videoPath was null.
     */
    private void releaseResources() {
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }

        if (videoInfo != null) {
            videoInfo.release();
            videoInfo = null;
        }

        if (playbackThread != null)
            playbackThread.stop();

        if (videoView != null)
            videoView.stopPlayback();

        if (videoEditor != null)
            videoEditor.release();

        if (frameExtractor != null) {
            frameExtractor.release();
        }

        if (thumbScroll != null) {
            thumbScroll.setAdapter(null);
        }

        VideoThumbnailUtils.clearCache();
        uiHandler.removeCallbacks(hideToastTask);
    }

    /**
     * The icon is switched first to show the new state; the volume only changes now if the video
     * is playing, otherwise startPlayback applies it.
     */
    private void toggleSound() {
        if (soundOn) {
            soundButton.setBackgroundResource(R.drawable.icn_soundoff);
        } else {
            soundButton.setBackgroundResource(R.drawable.icn_soundon);
        }

        soundOn = !soundOn;
        if (isVideoPlaying())
            setVolumeLevel(soundOn ? 100 : 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Clicks, cancel and confirm included, are ignored until onPrepared or onError sets
        // prepared.
        if (!prepared)
            return;
        if (id == com.bravonex.cloudlib.R.id.btn_cancel) {
            if (trimListener != null) {
                trimListener.onCancel();
            }
        } else if (id == R.id.btn_check) {
            confirmTrim();
        } else if (id == R.id.video_play) {
            // start playback
            if (!isVideoPlaying()) {
                startPlayback();
            }
        } else if (id == R.id.playerLayout) {
            // pause
            if (isVideoPlaying()) {
                pausePlayback();
            }
        } else if (id == R.id.sound_state) {
            toggleSound();
        }
    }

    /**
     * Touching the range pauses playback and switches to dragging, so onRangeChanged scrubs the
     * paused video.
     */
    @Override
    public void onRangeTouchStart() {
        if (playState == TRIMMER_PLAYING) {
            pausePlayback();
        }
        thumbImage.setVisibility(View.GONE);
        playState = TRIMMER_DRAGGING;
    }

    @Override
    public void onRangeChanged(VideoEditRangeSlider slider, float progressLow,
            float progressHigh, int offsetLow, int offsetHigh) {
        // Whichever end changed decides the seek target; if both changed in one call, the high end
        // wins and the video seeks to endMs.
        if (this.progressLow != progressLow) {
            this.progressLow = progressLow;
            leftDragging = true;
        }
        if (this.progressHigh != progressHigh) {
            this.progressHigh = progressHigh;
            leftDragging = false;
        }
        // The start and end times are derived from the new percents before the labels are set.
        startMs = computeStartMs();
        endMs = Math.min(Math.round(durationMs * (this.progressHigh / 100)), durationMs);
        currentMs = startMs;
        updateTimeLabels(startMs, endMs);
        layoutTimeLabels(offsetLow, offsetHigh);

        // While dragging, the muted player is started if needed, moved to the dragged end and
        // paused, so the frame under the handle is shown.
        if (playState == TRIMMER_DRAGGING) {
            setVolumeLevel(0);

            if (!videoView.isPlaying())
                videoView.start();

            if (leftDragging)
                videoView.seekTo(startMs);
            else
                videoView.seekTo(endMs);

            videoView.pause();
        }
    }

    /**
     * Offsets are the slider's handle positions in pixels. If the labels would overlap, the start
     * label is right-aligned to the low handle and both are kept inside the side padding;
     * otherwise the end label is right-aligned to the high handle. Example with 60 px labels and a
     * 4 px gap: 100 and 200 overlap (160 > 136), giving 40 and 200; 100 and 300 do not, giving 100
     * and 240.
     */
    private void layoutTimeLabels(int offsetLow, int offsetHigh) {
        if (startTimeView.getWidth() + offsetLow > offsetHigh - endTimeView.getWidth() - labelGap) {
            offsetLow -= startTimeView.getWidth();

            if (offsetHigh + sidePadding + endTimeView.getWidth() >= screenWidth) {
                offsetHigh = screenWidth - sidePadding - endTimeView.getWidth();
                offsetLow = Math.min(offsetLow, offsetHigh - labelGap - startTimeView.getWidth());
            } else if (offsetLow <= sidePadding) {
                offsetLow = sidePadding;
                offsetHigh = Math.max(offsetHigh, sidePadding + labelGap + startTimeView.getWidth());
            }
        } else {
            offsetHigh -= endTimeView.getWidth();
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startTimeView.getLayoutParams();
        params.leftMargin = offsetLow;
        startTimeView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) endTimeView.getLayoutParams();
        params.leftMargin = offsetHigh;
        endTimeView.setLayoutParams(params);
    }

    /**
     * Maps a 0 to 100 percent onto a logarithmic player volume: 100 gives inv 0 and volume 1, 0
     * gives log(100)/log(100) and volume 0, and 50 gives 1 − ln 50 / ln 100 ≈ 0.15.
     */
    private void setVolumeLevel(int volumePercent) {
        int inv = 100 - volumePercent;
        float volume = (float) (1 - (inv > 0 ? Math.log(inv) : 0.0) / Math.log(100));

        // The player reference exists only after onPrepared; setVolume can throw
        // IllegalStateException in some player states, which is logged and ignored.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException ise) {
                AppLog.error("[setVolume]", ise);
            }
        }
    }

    @Override
    public void onRangeReleased(boolean reset) {
        // Leaving the dragging state stops onRangeChanged from scrubbing the video.
        playState = TRIMMER_RELASED;
    }

    @Override
    public float getPlaybackProgress() {
        // Fraction of the range already played. Example: start 2000, end 12000 and current 7000
        // give 5000 / 10000 = 0.5.
        return (float) (currentMs - startMs) / (endMs - startMs);
    }

    @Override
    public long getVideoDuration() {
        return durationMs;
    }

    @Override
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public void onOffsetsChanged(final int offsetLow, final int offsetHigh) {
        // Place the time labels once the end label has been laid out
        endTimeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutTimeLabels(offsetLow, offsetHigh);
                // The listener removes itself, so the labels are placed only after the first
                // layout, when their widths are known.
                endTimeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void confirmTrim() {
        if (trimListener != null) {
            trimListener.onConfirm(startMs, endMs, durationMs);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stop Event Buble
        return true;
    }

    /**
     * Feeds the thumbnail strip from thumbItems; each row is one fixed-size ImageView loaded with
     * the frame at that item's time.
     */
    private class ThumbAdapter extends BaseAdapter {
        private int thumbWidth;
        private int thumbHeight;

        @Override
        public Object getItem(int position) {
            return getThumbInfo(position);
        }

        public ThumbAdapter(int width, int height) {
            this.thumbWidth = width;
            this.thumbHeight = height;
        }

        @Override
        public int getCount() {
            if (thumbItems != null) {
                return thumbItems.size();
            }

            return 0;
        }

        public VideoClip getThumbInfo(int position) {
            if (thumbItems != null) {
                return thumbItems.get(position);
            }

            return null;
        }

        /**
         * A recycled row keeps the size it was given when it was inflated, and only the image
         * request is redone.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbHolder holder;
            View v = convertView;
            if (convertView == null) {
                holder = new ThumbHolder();
                v = LayoutInflater.from(getActivity()).inflate(R.layout.video_thumb_item, null,
                        false);
                holder.thumbView = (ImageView) v.findViewById(R.id.video_thum);

                ViewGroup.LayoutParams layoutParams = holder.thumbView.getLayoutParams();
                layoutParams.width = thumbWidth;
                layoutParams.height = thumbHeight;
                holder.thumbView.setLayoutParams(layoutParams);

                v.setTag(holder);
            } else {
                holder = (ThumbHolder) convertView.getTag();
            }

            if (thumbItems != null) {
                VideoClip thumb = thumbItems.get(position);
                holder.thumbView.setTag(thumb);

                // Glide's frame option takes microseconds, so the ms time is multiplied by 1000.
                RequestOptions frameOption = new RequestOptions().frame((long) (thumb.timeMs * 1000));

                RequestBuilder options = Glide.with(VideoEditTrimFragment.this)
                        .f()
                        .load(thumb.path)
                        .apply(frameOption)
                        .diskCacheStrategy(DiskCacheStrategy.b)
                        .n()
                        .b(ImageLoadOptions.thumbnailOption())
                        .override(thumbWidth, thumbHeight);
                options.into(holder.thumbView);
            }
            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private PlaybackThread playbackThread;

    /**
     * Runs off the UI thread. The position is estimated from the wall clock since the thread
     * started, not read from the player, and the range ends are copied once at start, so later
     * range changes do not affect a running thread.
     */
    public class PlaybackThread implements Runnable {
        private AtomicBoolean stopped = new AtomicBoolean(false);

        public void run() {
            int playbackEnd = endMs;
            int playbackStart = startMs;
            long playbackStartTime = System.currentTimeMillis();

            while (!stopped.get()) {
                try {
                    synchronized (progressLock) {
                        if (stopped.get()) {
                            break;
                        }

                        // currentMs advances only in steps of at least
                        // PROGRESS_UPDATE_INTERVAL_MS, each followed by one redraw message.
                        if (playbackStart + (int) (System.currentTimeMillis() - playbackStartTime)
                                - currentMs >= PROGRESS_UPDATE_INTERVAL_MS) {
                            currentMs = playbackStart
                                    + (int) (System.currentTimeMillis() - playbackStartTime);
                            Message message = Message.obtain(uiHandler, MSG_PROGRESS_UPDATE);
                            uiHandler.sendMessage(message);
                        }
                    }

                    // Near the range end or the clip end, the UI thread is told to pause and the
                    // thread waits on seekLock. The pause in uiHandler calls stop(), which wakes
                    // the wait so the loop exits.
                    if ((currentMs + PROGRESS_UPDATE_INTERVAL_MS > playbackEnd)
                            || (currentMs + PROGRESS_UPDATE_INTERVAL_MS > durationMs)) {

                        Message message = Message.obtain(uiHandler, MSG_HIDE_PLAY_BUTTON);
                        uiHandler.sendMessage(message);
                        synchronized (seekLock) {
                            try {
                                if (!stopped.get())
                                    seekLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * This sets the flag and notifies seekLock, so a thread blocked in seekLock.wait() wakes
         * and exits.
         */
        public void stop() {
            synchronized (progressLock) {
                stopped.set(true);
            }
            synchronized (seekLock) {
                seekLock.notifyAll();
            }
        }
    }

    /**
     * onConfirm receives the chosen start and end and the full clip length, all in ms.
     */
    public interface TrimListener {
        void onConfirm(long startMs, long endMs, long durationMs);

        void onCancel();
    }

    /**
     * Hides the trim tip; removed from uiHandler in releaseResources.
     */
    Runnable hideToastTask = new Runnable() {
        public void run() {
            if (toastLayout != null)
                toastLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Set after the strip's scroll position is restored and cleared by the next onScroll once it
     * has refreshed the labels.
     */
    private boolean pendingSeek = false;
}
