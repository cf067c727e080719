/*
 * Lets the user pick a time range of a local video and either trims it with an FFmpeg command or
 * hands the chosen file back through ResultListener. One of the two setters must run before the
 * view is created, because initViews reads the mode flags they set to cap the usable duration and
 * size the thumbnail segments. initViews builds an ExoPlayer for preview and a horizontal
 * thumbnail strip beside a range slider. Slider changes and strip scrolling both recompute
 * startPosition and endPosition, which drive the time labels, seeking and the export. While
 * playing, a background ProgressTicker estimates the position from the wall clock and posts
 * messages to uiHandler to refresh the progress bar and to pause at the end of the range.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.DialogHelper;
import com.bravonex.app.video.VideoSaveDialog;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.hlistview.AbsHListView;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.view.MaterialRangeSlider;
import com.bravonex.ffmpeg.FFmpegManager;
import com.bravonex.ffmpeg.FFmpegTask;
import com.bravonex.ffmpeg.FfmpegCommandBuilder;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.videolib.cache.VideoThumbMemCache;
import com.bravonex.videolib.core.VideoMetaReader;
import com.bravonex.videolib.core.codec.CodecCapability;
import com.bravonex.videolib.core.codec.FrameExtractor;
import com.bravonex.videolib.util.VideoClip;
import com.bravonex.videolib.util.VideoLimits;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频裁剪界面
 */

public class VideoCropPreviewFragment extends CommonBaseFragment implements View.OnClickListener, View.OnTouchListener, VideoThumHorizontalScrollView.ThumbScrollCallback, MaterialRangeSlider.OnRangeChangeListener {

    private Bitmap thumbBitmap;
    private MaterialRangeSlider timeSlider;
    /**
     * Slider ends as percentages (0 to 100) of videoDurationMs; for example 25 and 75 of 40000 ms
     * select 10000 to 30000 ms before any strip scroll is added.
     */
    private float progressLow = 0, progressHigh = 100;
    private String videoPath;
    /**
     * Playable length after the mode cap (60 s in single-clip mode, maxDurationMs in grid mode);
     * fullDurationMs keeps the uncapped length, and saveVideoResult overwrites this field with the
     * saved file's duration.
     */
    private int videoDurationMs;
    /**
     * Selected range in ms within the full video, including the strip scroll; offsetStart and
     * offsetEnd are added on top only for labels and seeking.
     */
    private int startPosition;
    private int endPosition;

    private PlayerView playerView;
    private LinearLayout playButton;
    private ProgressTicker progressTicker;

    private TextView startTimeView;
    private TextView endTimeView;
    private TextView totalTimeView;
    private ImageView soundStateView;
    private TextView plusButton;
    private TextView minusButton;
    private VideoThumHorizontalScrollView thumbScrollView;
    private List<VideoClip> thumbList;
    private FFmpegTask ffmpegTask;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Milliseconds covered by one strip thumbnail, videoDurationMs / segmentCount.
     */
    private int thumbDurationMs;
    private int videoWidth, videoHeight;


    /**
     * errorLock is notified on player error; seekLock is where the ticker waits after reaching the
     * range end until startPlayback notifies it; progressLock keeps a ticker progress step and
     * stop() from interleaving.
     */
    private Object errorLock = new Object();
    private Object seekLock = new Object();
    private Object progressLock = new Object();
    private AtomicBoolean errorFlag = new AtomicBoolean(false);
    private RelativeLayout playerLayout;
    private boolean soundOn = false;   //是否需要音频
    private boolean singleClipMode = false;  //是否单个片段 true。根据它确保截图范围在60s之内
    private RelativeLayout toastLayout;
    private int pendingIndex = -1;
    private int screenWidth;
    private TrimControlPanel trimControlPanel;
    private VideoClip thumbExtractor;
    private int fullDurationMs;
    /**
     * Replaced in initViews by the number of slider segments for the capped duration.
     */
    private int segmentCount = 15;
    private int stepMs;
    private SimpleExoPlayer player;
    private FrameExtractor frameExtractor;
    private VideoMetaReader encoder = null;
    private boolean resumeWanted = false;
    /**
     * Becomes true on the first ready state or on a player error, and gates onClick, onPause and
     * onResume.
     */
    private boolean playerReady = false;

    /**
     * 0 initial, 1 playing, 2 paused, 3 slider being dragged, 6 drag finished.
     */
    private int playState = 0;


    private boolean gridMode = false;   //是否视频多图模式
    /**
     * First visible strip item and its left pixel offset, saved when scrolling settles and
     * restored from AttachmentInfo in setVideoPathWithState.
     */
    private int restoreIndex = -1;
    private int restoreOffset = -1;
    private long maxDurationMs = 30000L;
    /**
     * Set from VideoGridUtils.isPremium() only in grid mode; it selects coarser steps for long
     * videos.
     */
    private boolean extendedLimit = false;

    private ResultListener resultListener;
    /**
     * Milliseconds left over after the last whole thumbnail, added to both ends when the strip
     * reaches its end.
     */
    private int tailOffset;

    /**
     * Tells onRangeChanged whether to seek to the start or to the end of the range.
     */
    private boolean lowChanged;
    /**
     * Fine adjustments in 100 ms steps from the plus and minus buttons; every slider change resets
     * both to 0.
     */
    int offsetStart = 0;
    int offsetEnd = 0;

    @Override
    public boolean isPlaying() {
        return isPlayerPlaying();
    }

    /**
     * onTrimmed receives the result; onCancel is used both for cancelling and after handing back
     * the untouched path.
     */
    public interface ResultListener {
        void onCancel();
        void onTrimmed(AttachmentInfo result);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        releaseResources();
        this.resultListener = null;
    }

    /**
     * Single-clip mode caps the range at 60 s and keeps sound on.
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        this.soundOn = true;
        this.singleClipMode = true;
        this.gridMode = false;
    }

    /**
     * Grid mode; a non-null state restores the slider percentages and the strip scroll, while a
     * null state keeps the 0 to 100 defaults.
     */
    public void setVideoPathWithState(String videoPath, AttachmentInfo state) {
        this.videoPath = videoPath;
        this.soundOn = true;
        this.gridMode = true;
        this.extendedLimit = VideoGridUtils.isPremium();
        this.singleClipMode = false;
        if (state != null) {
            restoreIndex = state.scrollIndex;
            restoreOffset = state.scrollOffset;
            progressLow = state.progressLow;
            progressHigh = state.progressHigh;
        }
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mFragmentView = null;
        try {
            mFragmentView = inflater.inflate(R.layout.fragment_video_crop_preview, container, false);
        } catch (InflateException inflaterException) {
            System.gc();
            System.gc();
            try {
                mFragmentView = inflater.inflate(R.layout.fragment_video_crop_preview, container, false);
            } catch (InflateException ie) {
                ie.printStackTrace();
            }
        }
        mFragmentView.setOnTouchListener(this);
        maxDurationMs = VideoGridUtils.getMaxDurationMs();
        initViews(mFragmentView);
        bindButtons(mFragmentView);
        return mFragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(playerReady) {
            pausePlayback();
        }
        if (trimControlPanel != null) {
            trimControlPanel.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(playerReady) {
            resumePlayback();
        }
    }

    private void bindButtons(View fragmentView) {
        // Undo and redo are hidden; cancel and confirm are routed to onClick.
        View cancelButton = fragmentView.findViewById(com.elmevia.collagemaker.R.id.cancel_doodle);
        cancelButton.setOnClickListener(this);
        View undoButton = fragmentView.findViewById(com.elmevia.collagemaker.R.id.btn_undo);
        undoButton.setVisibility(View.GONE);
        View redoButton = fragmentView.findViewById(com.elmevia.collagemaker.R.id.btn_redo);
        redoButton.setVisibility(View.GONE);
        View okButton = fragmentView.findViewById(com.elmevia.collagemaker.R.id.confirm_doodle);
        okButton.setOnClickListener(this);
    }

    private void initViews(View fragmentView) {
        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        // Scales the screen height by 378 × 3 / 1920; on a 1920 px tall screen this gives 1134 px.
        int playerHeight = (int) (getActivity().getResources().getDisplayMetrics().heightPixels * 378.0F * 3 / 1920.0F);
        playerLayout = (RelativeLayout) fragmentView.findViewById(R.id.playerLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, playerHeight);
        playerLayout.setLayoutParams(lp);
        playerLayout.setOnClickListener(this);

        toastLayout = (RelativeLayout) fragmentView.findViewById(R.id.toast_layout);

        TextView toastLayoutTv = (TextView) fragmentView.findViewById(R.id.toast_layout_tv);
        // The tip is formatted with 60, the same number of seconds as the single-clip cap.
        toastLayoutTv.setText(getString(R.string.trim_to_15_tip, 60));

        playerView = (PlayerView) fragmentView.findViewById(R.id.player_view);
        startTimeView = (TextView) fragmentView.findViewById(R.id.starttime);
        endTimeView = (TextView) fragmentView.findViewById(R.id.endtime);
        totalTimeView = (TextView) fragmentView.findViewById(R.id.totaltime);
        soundStateView = (ImageView) fragmentView.findViewById(R.id.sound_state);
        plusButton = (TextView) fragmentView.findViewById(R.id.tvPlus);
        minusButton = (TextView) fragmentView.findViewById(R.id.tvMinus);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        soundStateView.setOnClickListener(this);
        // Both setters enable one of these modes, so the toggle is hidden and soundOn stays true.
        if (singleClipMode || gridMode) {
            soundStateView.setVisibility(View.GONE);
        }
        if (soundOn) {
            soundStateView.setBackgroundResource(R.drawable.icn_soundon);
        } else {
            soundStateView.setBackgroundResource(R.drawable.icn_soundoff);
        }

        timeSlider = (MaterialRangeSlider) fragmentView.findViewById(R.id.time_slider);
        timeSlider.setProgressLow(progressLow);
        timeSlider.setProgressHigh(progressHigh);
        timeSlider.setOnSeekBarChangeListener(this);

        thumbExtractor = new VideoClip();
        // Without a path, the app returns to MainPage and finishes before any player is created.
        if (videoPath == null) {
            Intent mainpage = new Intent(getActivity(), MainPage.class);
            getActivity().startActivity(mainpage);
            getActivity().finish();
            return;
        } else {
            // Falls back to loading by path alone when the load with -1, -1 returns false.
            if (! thumbExtractor.load(videoPath, -1, -1)) {
                thumbExtractor.load(videoPath);
            }
            videoDurationMs = thumbExtractor.getDurationMs();
            fullDurationMs = videoDurationMs;
            // For example, a 90 s video in single-clip mode gives videoDurationMs 60000 and
            // fullDurationMs 90000.
            if (singleClipMode && videoDurationMs > 60000) {
                videoDurationMs = 60000;
            }else if (gridMode && videoDurationMs > maxDurationMs) {
                videoDurationMs = (int) maxDurationMs;
            }
            // The tip stays visible for 3 s only when a single clip is longer than 60 s; otherwise
            // it is hidden at once.
            if (fullDurationMs > 60000 && singleClipMode) {   //单个片段时才显示导入视频弹框
                uiHandler.postDelayed(hideToastRunnable, 3000);
            } else {
                toastLayout.setVisibility(View.GONE);
            }
        }

        // Chooses slider segments: 12 s gives 12 of 1000 ms; with extendedLimit, 40 s gives 20 of
        // 2000 ms and 100 s gives 25 of 4000 ms; otherwise it is always 2000 ms. The extra 100 ms
        // on each bound keeps slightly longer videos in the finer tier.
        if(videoDurationMs <= 15100){
            segmentCount = videoDurationMs/1000;
            stepMs = 1000;
        } else {
            if (extendedLimit) {   //是否是付费用户
                if(videoDurationMs <= 60100){
                    segmentCount = videoDurationMs/2000;
                    stepMs = 2000;
                } else if(videoDurationMs <= 120100){
                    segmentCount = videoDurationMs/4000;
                    stepMs = 4000;
                } else {
                    segmentCount = videoDurationMs/6000;
                    stepMs = 6000;
                }
            } else {    //免费用户
                segmentCount = videoDurationMs/2000;
                stepMs = 2000;
            }
        }

        // Happens when the capped duration is under one step (for example under 1000 ms), so there
        // is nothing to select and the app returns to MainPage.
        if(segmentCount == 0) {
            Intent mainpage = new Intent(getActivity(), MainPage.class);
            getActivity().startActivity(mainpage);
            getActivity().finish();
            return;
        }

        timeSlider.setupSegments(segmentCount, gridMode, extendedLimit, videoDurationMs);

        playButton = (LinearLayout) fragmentView.findViewById(R.id.video_play);
        // Stays hidden until onPlayerReady shows it.
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(this);

        player = new SimpleExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(player);

        Uri mediaPath = Uri.fromFile(new File(videoPath));
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), "Exoplayer-local");
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaPath));
        // Prepares paused at the start of the restored or default range.
        player.prepare(videoSource);
        player.seekTo((long) (int) (videoDurationMs * (progressLow/100.0f)));
        player.setPlayWhenReady(false);
        // The decoded size is kept for the confirm decision that compares each side with 1280.
        player.getVideoComponent().addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                videoWidth = width;
                videoHeight = height;
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {

            }

            @Override
            public void onRenderedFirstFrame() {

            }
        });

        player.addListener(new Player.EventListener() {
            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // 3: player is ready
                if(state == 3){
                    onPlayerReady();
                }

            }

            @Override
            public void onIsPlayingChanged(boolean playWhenReady) {
                // The ticker thread starts when playback actually begins and is stopped and
                // dropped when it ends; the null check keeps at most one ticker at a time.
                if(playWhenReady){
                    if(progressTicker == null) {
                        progressTicker = new ProgressTicker();
                        new Thread(progressTicker).start();
                    }
                } else {
                    if(progressTicker != null) {
                        progressTicker.stop();
                        progressTicker = null;
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                ToastUtils.show3(getActivity(), "Video Error");
                synchronized (errorLock){
                    errorFlag.set(true);
                    errorLock.notifyAll();
                }
                playerReady = true;
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }
        });

        trimControlPanel = new TrimControlPanel((ViewGroup) fragmentView.findViewById(R.id.trim_control_panel));
        setupThumbnails(fragmentView);

    }

    private void onPlayerReady(){
        // Runs only once. When restoring, startPosition was already set by the strip's onScroll
        // after setSelectionFromLeft; otherwise both ends come from the percentages, for example
        // 30000 ms at 20 to 80 gives 6000 to 24000 ms and a total of 18000 ms.
        if(!playerReady) {
            if (restoreIndex > 0){
                player.seekTo((long) startPosition);
            }else {
                player.seekTo((long) (int) (videoDurationMs * (progressLow / 100.0f)));
                int durationMs = (int) (videoDurationMs * (progressHigh / 100.0f)- videoDurationMs * (progressLow / 100.0f));
                String duration = VideoLimits.formatTime(durationMs);
                totalTimeView.setText("Total " + duration);
                startPosition = (int) (videoDurationMs * (progressLow / 100.0f));
                endPosition = (int) (videoDurationMs * (progressHigh / 100.0f));
                endTimeView.setText(VideoLimits.formatTime(endPosition + offsetEnd));
                startTimeView.setText(VideoLimits.formatTime(startPosition + offsetStart));
            }
            playerReady = true;
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main-thread handler: 1002 adds a slider thumbnail, 1001 comes from the ticker at the range
     * end and pauses, and 1003 comes from the ticker and refreshes the play progress.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;

            switch (what) {

                case 1002: {    //显示缩略图
                    String sec = "" + msg.arg1;
                    timeSlider.addThumbnail(sec, (Bitmap) msg.obj);
                    break;
                }
                case 1001: {
                    if (player.getPlayWhenReady()) {
                        pausePlayback();
                        // Resets the start from the low percentage and sets lastSeekPosition to
                        // it, so the progress bar reads 0 again.
                        startPosition = Math.max((int) (videoDurationMs * (progressLow / 100.0f) + seekOffset), 0);
                        lastSeekPosition = startPosition;
                    }
                    break;
                }

                case 1003: {
                    timeSlider.refreshPlayProgress();
                    break;
                }

                default:

                    break;
            }
        }


    };

    private void setupThumbnails(View fragmentView) {
        // Builds one strip item per step across the whole video, sizes the items, and wires scroll
        // events into the range calculation.
        if(segmentCount == 0)
            return;
        int scrollPaddingPx = 18;
        int width = getResources().getDisplayMetrics().widthPixels;
        int padding = (int) (scrollPaddingPx * getResources().getDisplayMetrics().density);
        // Thumbnail width is the screen minus 18 dp on each side, divided among the slider's
        // thumbnails and rounded up; for example 1080 px at density 3 with 10 thumbnails gives
        // ceil(972 / 10) = 98 px.
        thumbWidth = (int) Math.ceil((float) (width - padding * 2) / timeSlider.getThumbNum());

        thumbHeight = (int) (65.0F * getResources().getDisplayMetrics().density);

        thumbDurationMs = videoDurationMs / segmentCount;

        // Covers the uncapped video: for a full 91500 ms with stepMs and thumbDurationMs of 2000,
        // this gives 45 items and a tailOffset of 1500 ms.
        int insertCount = fullDurationMs/stepMs;    //需要插入的缩略图数量
        thumbList = new ArrayList<>();
        for (int ix = 0; ix < insertCount; ++ix) {
            VideoClip item = new VideoClip();
            item.path = videoPath;
            item.timeMs = ix * thumbDurationMs;
            thumbList.add(item);
        }
        tailOffset = fullDurationMs - insertCount*thumbDurationMs;

        thumbScrollView = (VideoThumHorizontalScrollView) fragmentView.findViewById(R.id.time_thumb);
        thumbScrollView.setThumnailNum(segmentCount);
        thumbScrollView.setOnHSChangeListener(this);
        ViewGroup.LayoutParams lp  = thumbScrollView.getLayoutParams();
        lp.height = thumbHeight;
        thumbScrollView.setLayoutParams(lp);
        thumbAdapter = new ThumbAdapter();
        thumbScrollView.setAdapter(thumbAdapter);
        thumbScrollView.setOnScrollListener(thumbScrollListener = new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                // When scrolling settles, the player seeks to the new start and the first visible
                // row and offset are saved, for AttachmentInfo and restore.
                if(scrollState == 0){
                    player.seekTo((long) startPosition);
                    View childView = thumbScrollView.getChildAt(0);
                    if(childView != null) {
                        restoreOffset = childView.getLeft();
                        restoreIndex= view.getFirstVisiblePosition();
                    }
                }
                // Labels are refreshed on every state change, not only when scrolling settles.
                String duration = VideoLimits.formatTime(endPosition + offsetEnd - (startPosition + offsetStart));
                totalTimeView.setText("Total " + duration);
                startTimeView.setText(VideoLimits.formatTime(startPosition + offsetStart));
                endTimeView.setText(VideoLimits.formatTime(endPosition + offsetEnd));

            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lowChanged follows the drag flag set through setRangeDragActive.
                if (rangeDragActive) {
                    lowChanged = true;
                } else {
                    lowChanged = false;
                }
                // Each scrolled item shifts the range by one thumbDurationMs. With 60000 ms, low
                // 10, high 50, 2000 ms thumbs and first item 5, start is 6000 + 10000 = 16000; end
                // is 30000 + 10000 = 40000, kept at least the range width (24000) and at most
                // fullDurationMs, then +50 gives 40050.
                startPosition = Math.max((int) (videoDurationMs * (progressLow / 100.0f) + thumbDurationMs * firstVisibleItem), 0);
                int mindist = (int) (videoDurationMs * (progressHigh / 100.0f - progressLow / 100.0f));
                endPosition = Math.min(Math.max((int) (videoDurationMs * (progressHigh / 100.0f) + thumbDurationMs * firstVisibleItem), mindist), fullDurationMs) + 50;
                if(firstVisibleItem + visibleItemCount == thumbList.size()){    //到达了缩略图的尽头，拖动到最后一张缩略图后面
                    endPosition += tailOffset;
                    startPosition += tailOffset;
                }

                // Set after a restore or a plus or minus press; the labels update on the next
                // scroll only, then the flag is cleared.
                if (pendingScrollSync) {
                    String duration = VideoLimits.formatTime(endPosition + offsetEnd - (startPosition + offsetStart));
                    totalTimeView.setText("Total " + duration);
                    startTimeView.setText(VideoLimits.formatTime(startPosition + offsetStart));
                    endTimeView.setText(VideoLimits.formatTime(endPosition + offsetEnd));
                    pendingScrollSync = false;
                }
            }
        });

        // Restores the saved strip scroll; the resulting onScroll recomputes the positions and
        // refreshes the labels.
        if(restoreIndex > 0){
            thumbScrollView.setSelectionFromLeft(restoreIndex, restoreOffset);
            pendingScrollSync = true;
        }
        // After the first layout, the trim panel is shown once if the full video is longer than
        // maxDurationMs; the listener removes itself.
        thumbScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(fullDurationMs > maxDurationMs){
                    trimControlPanel.show();
                }
                thumbScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private ThumbAdapter thumbAdapter;
    private AbsHListView.OnScrollListener thumbScrollListener;

    private float seekOffset = 0;
    /**
     * Consumed and cleared by the strip's next onScroll.
     */
    private boolean pendingScrollSync = false;

    /**
     * One row per thumbList entry; rows are inflated once at thumbWidth × thumbHeight and reused
     * through the holder tag.
     */
    private class ThumbAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getThumbAt(position);
        }

        @Override
        public int getCount() {
            if (thumbList != null) {
                return thumbList.size();
            }
            return 0;
        }

        public VideoClip getThumbAt(int position) {
            if (thumbList != null) {
                return thumbList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbHolder holder = null;
            View fragmentView = null;
            if (convertView == null) {
                holder = new ThumbHolder();
                fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.video_thumb_item, null, false);
                holder.thumbView = (ImageView) fragmentView.findViewById(R.id.video_thum);
                ViewGroup.LayoutParams lp = holder.thumbView.getLayoutParams();
                lp.width = thumbWidth;
                lp.height = thumbHeight;
                holder.thumbView.setLayoutParams(lp);
                fragmentView.setTag(holder);
            } else {
                holder = (ThumbHolder) convertView.getTag();
                fragmentView = convertView;
            }

            if (thumbList != null) {
                VideoClip thumb = thumbList.get(position);
                holder.thumbView.setTag(thumb);

                if (thumbWidth > 0 && thumbHeight > 0) {
                    // Glide's frame() takes microseconds, so the item time in ms is multiplied by
                    // 1000; the disk cache is off, so frames are decoded from the video for each
                    // load.
                    RequestOptions option = new RequestOptions().frame((long) (thumb.timeMs*1000));
                    Glide.with(VideoCropPreviewFragment.this).asBitmap()
                            .load(thumb.path)
                            .apply(option)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .placeholder( ImageLoadOptions.defaultPlaceholder())
                            .override(thumbWidth, thumbHeight)
                            .into(holder.thumbView);
                }

            }

            return fragmentView;
        }

        private class ThumbHolder {
            public ImageView thumbView;
        }
    }

    private void startPlayback(){
        // The seek comes after setPlayWhenReady; notifying seekLock wakes a ticker that is waiting
        // after the previous range end, and the slider handles are hidden while playing.
        playButton.setVisibility(View.GONE);
        lastSeekPosition = startPosition;
        player.setPlayWhenReady(true);
        player.seekTo((long) startPosition);
        synchronized (seekLock){
            seekLock.notifyAll();
        }
        timeSlider.setRangeSlideVisible(false);
        playState = 1;
    }

    private void pausePlayback(){
        // Shows the play button again, resets the progress reference to the range start and makes
        // the slider handles available again.
        playButton.setVisibility(View.VISIBLE);
        player.setPlayWhenReady(false);
        lastSeekPosition = startPosition;
        timeSlider.setRangeSlideVisible(true);
        playState = 2;
    }

    private void resumePlayback(){
        // Both branches seek back to the range start, and from the paused state the progress is
        // also reset; the player is always left paused.
        playButton.setVisibility(View.VISIBLE);
        if(playState != 2) {
            player.seekTo((long) startPosition);
        } else {
            lastSeekPosition = startPosition;
            player.seekTo((long) startPosition);
        }
        player.setPlayWhenReady(false);
    }

    /**
     * Estimated playback position in ms, written by the ticker thread and the UI thread and read
     * by getPlayProgress.
     */
    private int lastSeekPosition = 0;

    /**
     * The position is start plus wall-clock time elapsed, not the player's own position; for
     * example start 10000 after 3 s gives 13000. A 1003 message is posted each time this moves at
     * least 50 ms.
     */
    public class ProgressTicker implements Runnable{
        private AtomicBoolean stopRequested = new AtomicBoolean(false);
        @Override
        public void run() {

            // End and start are captured once, so range changes during playback do not affect a
            // running ticker.
            int end = endPosition;
            int start = startPosition;
            long base = System.currentTimeMillis();

            while(!stopRequested.get()){
                try{
                    synchronized (progressLock){
                        if(stopRequested.get()) {
                            return;
                        }
                        int progress = (int)(System.currentTimeMillis() - base) + start;
                        if(progress - lastSeekPosition >= 50){
                            lastSeekPosition = (int) (System.currentTimeMillis() - base) + start;
                            Message msg = Message.obtain(uiHandler, 1003);
                            uiHandler.sendMessage(msg);
                        }
                    }

                    // Within 50 ms of the range end or the video end, it asks the UI to pause and
                    // then waits on seekLock until the next startPlayback.
                    if(lastSeekPosition + 50 > end || lastSeekPosition + 50 > fullDurationMs) {
                        Message msg = Message.obtain(uiHandler, 1001);
                        uiHandler.sendMessage(msg);
                        synchronized (seekLock){
                            try {
                                seekLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Setting the flag under progressLock means no progress step is half done when it returns;
         * the loop exits at its next check.
         */
        public void stop(){
            synchronized (progressLock){
                stopRequested.set(true);
            }
        }
    }

    private boolean isPlayerPlaying(){
        return player.getPlayWhenReady();
    }

    private void releaseResources(){

        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }

        if (thumbExtractor != null) {
            thumbExtractor.release();
            thumbExtractor = null;
        }

        if(progressTicker != null) {
            progressTicker.stop();
        }
        if(player != null) {
            player.stop();
            player.release();
        }
        if(encoder != null){
            encoder.release();
        }

        if(frameExtractor != null) {
            frameExtractor.release();
        }

        if (thumbScrollView != null) {
            thumbScrollView.setAdapter(null);
        }

        VideoThumbMemCache.clear();

        uiHandler.removeCallbacks(hideToastRunnable);
    }

    private void saveVideoResult(String path){
        // Reads duration and track indices from the file at path and reports the whole file as the
        // range (0 to its duration); the scroll and slider state goes along so
        // setVideoPathWithState can restore it.
        VideoMetaReader metaReader = new VideoMetaReader(path);
        metaReader.prepare();
        videoDurationMs = metaReader.getDurationMs();
        int srcVideoTrackIndex = metaReader.getVideoTrackIndex();
        int srcAudioTrackIndex = metaReader.getAudioTrackIndex();
        metaReader.release();

        AttachmentInfo result = new AttachmentInfo();
        result.path = path;
        result.trimStart = (long) (videoDurationMs * 0.0F);
        result.trimEnd = (long) (videoDurationMs * 1.0F);
        result.duration = videoDurationMs;
        result.videoTrackIndex = srcVideoTrackIndex;
        result.soundOn = soundOn;
        result.audioTrackIndex = srcAudioTrackIndex;
        result.scrollIndex = restoreIndex;
        result.scrollOffset = restoreOffset;
        result.progressLow = progressLow;
        result.progressHigh = progressHigh;

        if (!gridMode && getActivity() != null){    //不是多图模式才通知媒体扫描
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }

        if (resultListener != null) {
            resultListener.onTrimmed(result);
        }
    }

    /**
     * Hides the long-video tip 3 s after initViews posts it.
     */
    Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
           if (toastLayout != null) {
               toastLayout.setVisibility(View.GONE);
           }
        }
    };

    private void toggleSound(){
        if (soundOn) {
            soundStateView.setBackgroundResource(R.drawable.icn_soundoff);
        } else {
            soundStateView.setBackgroundResource(R.drawable.icn_soundon);
        }
        soundOn = !soundOn;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (!playerReady) {
            return;
        }
        if (id == com.elmevia.collagemaker.R.id.cancel_doodle) {
            if (resultListener != null) {
                resultListener.onCancel();
            }
        } else if (id == com.elmevia.collagemaker.R.id.confirm_doodle) {
            if (player != null && player.getPlayWhenReady()) {
                player.stop();
            }
            if ((!CodecCapability.supportsHighResolution() && (videoWidth >= 1280
                    || videoHeight >= 1280))
                    || singleClipMode || gridMode) {
                exportTrimmedVideo();
            } else {
                saveVideoResult(videoPath);
                if (resultListener != null) {
                    resultListener.onCancel();
                }
            }
        } else if (id == R.id.video_play) {
            // The play button only starts playback, and tapping the player area only pauses it.
            if (!isPlayerPlaying()) {
                startPlayback();
            }
        } else if (id == R.id.playerLayout) {
            if (isPlayerPlaying()) {
                pausePlayback();
            }
        } else if (id == R.id.sound_state) {
            toggleSound();
        } else if (id == R.id.tvPlus) {
            stepForward();
        } else if (id == R.id.tvMinus) {
            stepBackward();
        }

    }

    /**
     * With a range drag active, the start moves +100 ms, otherwise the end does; the seek shows
     * that frame. For example, an end of 40050 after two presses reads 40250.
     */
    private void stepForward() {
        pendingScrollSync = true;
        if (rangeDragActive) {
            offsetStart += 100;
            player.seekTo((long) (startPosition + offsetStart));
        } else {
            offsetEnd += 100;
            player.seekTo((long) (endPosition + offsetEnd));
        }
    }

    /**
     * Mirror of stepForward; nothing bounds the offsets, so they can go negative.
     */
    private void stepBackward() {
        pendingScrollSync = true;
        if (rangeDragActive) {
            offsetStart -= 100;
            player.seekTo((long) (startPosition + offsetStart));
        } else {
            offsetEnd -= 100;
            player.seekTo((long) (endPosition + offsetEnd));
        }
    }

    @Override
    public void onTrackingStarted() {
        if (playState == 1) {
            pausePlayback();
        }
        playState = 3;
    }

    @Override
    public void onRangeChanged(MaterialRangeSlider slider, int progressLow, int progressHigh, int thumbLeft, int thumbRight) {
        offsetStart = 0;
        offsetEnd = 0;
        if (this.progressLow != progressLow) {
            this.progressLow = progressLow;
            lowChanged = true;
        }
        if (this.progressHigh != progressHigh){
            this.progressHigh = progressHigh;
            lowChanged = false;
        }
        // The ends follow the new slider values at the strip's current scroll, as a scroll would set them.
        thumbScrollListener.onScroll(thumbScrollView, thumbScrollView.getFirstVisiblePosition(), thumbScrollView.getChildCount(), thumbScrollView.getCount());
        // The progress bar restarts at 0 for the new range.
        lastSeekPosition = startPosition;
        String duration = VideoLimits.formatTime(endPosition + offsetEnd - (startPosition + offsetStart));
        totalTimeView.setText("Total " + duration);
        startTimeView.setText(VideoLimits.formatTime(startPosition + offsetStart));
        endTimeView.setText(VideoLimits.formatTime(endPosition + offsetEnd));
        positionTimeLabels(thumbLeft, thumbRight);
        // Seeking happens only while a drag is in progress (state 3), and the player stays paused.
        if (playState == 3) {
            if (lowChanged) {
                player.seekTo((long) startPosition);
            } else {
                player.seekTo((long) endPosition);
            }
            player.setPlayWhenReady(false);
        }
    }

    private void positionTimeLabels(int thumbLeft, int thumbRight) {
        // When the labels would overlap, each is pushed outward by its own width: left 100, right
        // 180 and widths 60 give 160 > 120, so left becomes 40 and right 240, and the end label's
        // margin is 180.
        if (thumbLeft + startTimeView.getWidth() > thumbRight - endTimeView.getWidth()) {
            thumbLeft -= startTimeView.getWidth();
            thumbRight += endTimeView.getWidth();
        }
        RelativeLayout.LayoutParams startTimeLayout = (RelativeLayout.LayoutParams) startTimeView.getLayoutParams();
        startTimeLayout.leftMargin = thumbLeft;
        startTimeView.setLayoutParams(startTimeLayout);
        RelativeLayout.LayoutParams endTimeLayout = (RelativeLayout.LayoutParams) endTimeView.getLayoutParams();
        endTimeLayout.leftMargin = thumbRight - endTimeView.getWidth();
        endTimeView.setLayoutParams(endTimeLayout);
    }

    @Override
    public void onTrackingStopped() {
        playState = 6;
    }

    // Fraction of the selected range that has been played so far
    @Override
    public float getPlayProgress() {
        // For example, start 10000, end 30000 and position 15000 give 0.25; an empty range divides
        // by zero as a float and does not throw.
        return (float) (lastSeekPosition - startPosition) / (endPosition - startPosition);
    }

    @Override
    public int getStepMs() {
        return stepMs;
    }

    private boolean rangeDragActive;

    @Override
    public void setRangeDragActive(boolean active) {
        rangeDragActive = active;
    }

    @Override
    public void onThumbsLaidOut(int thumbLeft, int thumbRight) {
        endTimeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                positionTimeLabels(thumbLeft, thumbRight);
                endTimeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;    //吃掉touch事件, 防止穿透
    }

    private void exportTrimmedVideo() {
        // Trims from startPosition for (end - start) seconds into a timestamped file under the
        // grid subdirectory or the save root; for example 16000 to 40050 gives duration "24.05".
        // Cancelling the dialog releases the FFmpeg manager and cancels the task.
        final VideoSaveDialog saveDialog = new VideoSaveDialog(getActivity());
        saveDialog.setCancelCallback(new VideoSaveDialog.CancelCallback() {
            @Override
            public void onCancel() {
                FFmpegManager.getInstance().release();
                if (ffmpegTask != null) {
                    ffmpegTask.cancel();
                }
            }
        });
        String startPhase = VideoLimits.formatTime(startPosition);
        String duration = String.valueOf((endPosition - startPosition) / 1000.0f);
        float cutVideoDuration = (endPosition - startPosition) / 1000.0f;

        String outputFile = "";
        if(gridMode) {
            outputFile = PathUtil.getSavePath(getActivity()) + ImageLibConfig.FileStorage.getSubDirectory() + "/PhotoGrid_Video_Crop_" + Calendar.getInstance().getTimeInMillis() + ".mp4";
        } else {
            outputFile = PathUtil.getSavePath(getActivity()) + "/PhotoGrid_Video_Crop_" + Calendar.getInstance().getTimeInMillis() + ".mp4";
        }

        FfmpegCommandBuilder builder = new FfmpegCommandBuilder();
        String[] command = builder.buildTrimVideoCommand(videoPath, startPhase, duration, outputFile);
        String finalPath = outputFile;

        ffmpegTask = FFmpegManager.getInstance().runCommandWithTimeout(command, new DisposableObserverBase<String>() {
            @Override
            public void onStart() {
                // In grid mode the output subdirectory is created before FFmpeg writes to it.
                if (gridMode) {
                    String outputDirectory = PathUtil.getSavePath(TheApplication.getAppContext()) + ImageLibConfig.FileStorage.getSubDirectory();
                    File file = new File(outputDirectory);
                    if (!file.exists() || !file.isDirectory()) {
                        boolean created = file.mkdirs();
                        if (!created) {
                            AppLog.error("Failed to create: " + outputDirectory);
                        }
                    }
                }
            }

            @Override
            public void onNext(String value) {

                parseProgress(value);

            }

            // Uses the first "time=" token: minutes come from the second ':' field and seconds
            // from the last. "time=00:01:05.00" gives 65 s, which is 50% of a 130 s cut.
            public void parseProgress(String value) {
                if (!TextUtils.isEmpty(value)) {
                    String[] tokens = value.split(" ");
                    for (String token : tokens) {
                        if (token.startsWith("time=")) {
                            String[] time = token.split(":");
                            float minutes = Float.parseFloat(time[1]);
                            float seconds = 0f;
                            try {
                                seconds = Float.parseFloat(time[time.length - 1]);
                            } catch (NumberFormatException e) {
                                AppLog.error("[generateVideoGrid] Failed to parse ffmpeg result: " + e.getMessage(), e);
                            }

                            float resultTime = 60 * minutes + seconds;
                            int progress = (int) (resultTime / cutVideoDuration * 100);
                            saveDialog.setProgress(progress);
                            break;
                        }

                    }
                } else {
                    return;
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (!isUnavailable()) {
                    saveDialog.dismiss();
                }

                if ("Audio encoding failed".equals(throwable.getMessage())) {
                    DialogHelper.showAudioFailedDialog(getActivity(), 800, (dialog, which) -> {
                        if (getActivity() instanceof VideoCropActivity) {
                            ((VideoCropActivity) getActivity()).returnToCaller();
                        }
                        dialog.dismiss();
                    });
                } else if (resultListener != null) {
                    resultListener.onCancel();
                }
            }

            @Override
            public void onComplete() {
                if (!isUnavailable()) {
                    saveDialog.dismiss();
                }

                if (!gridMode && getActivity() != null && !TextUtils.isEmpty(finalPath)) {
                    File f = new File(finalPath);
                    AppLog.verbose("f.length() = " + f.length());
                    final int SIZE_LIMIT = 20971520;    //20MB
                    if (f.length() > SIZE_LIMIT) {

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.video_size_exceed_limt_title))
                                .setMessage(getActivity().getString(R.string.video_size_exceed_limt_tips, 20))
                                .setNegativeButton(getActivity().getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FFmpegManager.getInstance().release();
                                    }
                                })
                                .show();
                        return;
                    }
                }
                saveVideoResult(finalPath);
            }

        }, 10);
    }

}
