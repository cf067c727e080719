/*
 * Runs one video editing session around a source file. It reads the file's size, rotation and
 * duration, builds a GL preview view sized to fit the container, and drives an EncoderController
 * that decodes the file. Optional background music plays in a MediaPlayer kept in step with the
 * video. The view's state (PLAYING, PAUSED, SAVE_PENDING, SAVING, INITIALIZED) gates play, pause
 * and save. Each call to createEncoderConfig swaps in a new controller: a preview one when the
 * preview surface is created, and an export one when FrameFeeder.onFrameListen starts a save. The
 * export one feeds rendered frames to a TextureMovieEncoder, and when music is set FFmpeg then
 * mixes it into the final file.
 */
package com.bravonex.app.release.player;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ItemHost;
import com.bravonex.app.release.PathUtil;
import com.bravonex.app.release.aspect.AspectRatios;
import com.bravonex.app.release.audio.AudioPlaybackSink;
import com.bravonex.app.release.audio.AudioRecordSink;
import com.bravonex.app.release.audio.AudioSink;
import com.bravonex.app.release.decoder.EncoderController;
import com.bravonex.app.release.decoder.FrameTimer;
import com.bravonex.app.release.decoder.PlaybackController;
import com.bravonex.app.release.videobackground.VideoBackground;
import com.bravonex.app.release.player.videorender.ExportRenderer;
import com.bravonex.app.release.player.videorender.PreviewRenderer;
import com.bravonex.app.videoedit.MusicData;
import com.bravonex.app.videoedit.VideoEditActivity;
import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.FolderUtil;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.ffmpeg.FFmpegManager;
import com.bravonex.ffmpeg.FfmpegCommandBuilder;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;

/**
 * Video edit player: plays, seeks and saves the edited video,
 * optionally mixed with background music.
 */
public class VideoEditPlayer {

    private static final String TAG = VideoEditPlayer.class.getSimpleName();
    private static final String TAG_BG_PLAYER = TAG + "_BGPlayer";
    /**
     * Bracketed form of the background-player tag, e.g. "[VideoEditPlayer_BGPlayer]", since
     * getSimpleName returns "VideoEditPlayer".
     */
    private static final String LOG_TAG = "[" + TAG_BG_PLAYER + "]";


    /**
     * Used for screen size, for save paths, and to reach VideoEditActivity once attachToContainer
     * completes.
     */
    private Context context;
    /**
     * Holds the overlay items: they are applied to the player view on attach, re-translated on
     * every layout pass, and resumed after attach completes.
     */
    private ItemHost itemManager;
    private VideoEditInfo editInfo;
    private ViewGroup container;
    private String srcPath;
    /**
     * Non-null when music is set. On save it routes the encoder output to a temp file and adds an
     * FFmpeg mix step that writes the final file.
     */
    private String musicPath;

    /**
     * Position in the music, in seconds, that lines up with video time 0. Set from the music's
     * start offset or by seekMusic.
     */
    private float musicStartSec = 0.0f;

    /**
     * Fitted view size computed by fitLayout and reported through onSizeChanged. With
     * SCALE_TYPE_CUSTOMIZE fitLayout keeps the previous values, which start at 0.
     */
    private int outWidth = 0;
    private int outHeight = 0;
    /**
     * Filled from the file's metadata in attachToContainer. They stay 0 when the file has no such
     * key.
     */
    private int srcWidth = 0;
    private int srcHeight = 0;
    /**
     * Rotation from the file's metadata in degrees. fitLayout adds editInfo.rotation to it to
     * decide whether width and height swap.
     */
    private int rotation = 0;

    private long durationMs = 0;
    /**
     * durationMs times 1000, so 12,345 ms becomes 12,345,000 µs.
     */
    private long durationUs = 0;
    /**
     * Progress of the video encoder, the audio encoder and the FFmpeg music mix during a save.
     * They are reported together through onProgressAll and reset to 0 once the save is reported
     * done.
     */
    private long encodedTimeUs = 0;
    private long audioProgressUs = 0;
    private long musicTimeUs = 0;
    /**
     * play compares this, in milliseconds, against the length of music still playable after the
     * start offset.
     */
    private long currentTimeUs = 0;

    private ScaleType scaleType = ScaleType.SCALE_TYPE_CUSTOMIZE;
    private EditStateListener listener;
    private File srcFile;
    /**
     * Parses the "time=" field of FFmpeg progress lines into elapsed time for musicTimeUs.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Created in attachToContainer. It receives the preview renderer's callbacks and queues the
     * times of preview frames.
     */
    private PreviewFeeder previewClock;
    /**
     * Replaced with a new FrameFeeder each time onPreviewSetup rebuilds the export pipeline.
     * ExportFrameClock fills it, and RecorderCallback.onStop reads it to end the save.
     */
    private FrameFeeder frameClock;
    /**
     * Inverse of the constructor's hasAudio flag. It is passed to each EncoderController and
     * checked by isFormatSupported.
     */
    private boolean noAudio;
    /**
     * Created anew by startEncoder for each save. FrameFeeder and RecorderCallback feed and stop
     * it.
     */
    private TextureMovieEncoder movieEncoder;
    /**
     * Wraps the SurfaceTexture the decoder renders into. createEncoderConfig releases and replaces
     * it, and releaseResources frees it.
     */
    private Surface previewSurface;

    private MediaPlayer musicPlayer;
    /**
     * Replaced each time createEncoderConfig runs and set to null by stopAndRelease. Most methods
     * treat null as "no decoder" and do nothing.
     */
    private EncoderController encoderController;
    private VideoPlayer playerView;

    /**
     * Set once by stopAndRelease. Encoder callbacks check it so that events arriving after
     * teardown are dropped.
     */
    private boolean released = false;

    /**
     * Chooses how fitLayout sizes the view. FIT_CENTER fits the source or the chosen aspect ratio
     * inside the available box, FILL_SCREEN takes the whole screen size, and CUSTOMIZE leaves
     * outWidth and outHeight as they were.
     */
    public enum ScaleType {
        SCALE_TYPE_FIT_CENTER,
        SCALE_TYPE_FILL_SCREEN,
        SCALE_TYPE_CUSTOMIZE,
    }

    /**
     * Receives session events on whichever thread raises them. stopAndRelease clears it, so no
     * events follow teardown.
     */
    public interface EditStateListener {
        void onError(int errorCode);

        void onSizeChanged(int widthPixels, int heightPixels);

        void onStarted();

        void onPaused();

        void onResumed();

        /**
         * Sent during preview, with the current time measured from the trim start and the trimmed
         * output duration, both in microseconds.
         */
        void onProgress(long timeRecorded, long durationPassed);

        /**
         * Sent during a save with video, audio and music progress plus the output duration. A
         * stream that is not being written mirrors the video value.
         */
        void onProgressAll(long videoTimeElapsed, long audioTimeElapsed, long musicTimeElapsed, long durationPassed);

        void onPlaybackCompleted();

        void onSaveStarted();

        void onSaved(String targetPath);

        void onStopped();

        /**
         * Forwarded from PreviewFrameClock.seekTo with the time and flag that the decoder passed
         * in.
         */
        void onSeek(long timeSeekTo, boolean canSeekBackward);
    }

    /**
     * Called after a newly prepared music track has been paused and aligned by seekTo(0).
     */
    public interface PreparedCallback {
        void onPrepared();
    }

    /**
     * Called after the decoder has finished releasing and releaseResources has freed the view,
     * surface and music player.
     */
    public interface ReleaseCallback {
        void onDone();
    }

    /**
     * Constructor of video editor
     *
     * @param context    Context
     * @param path       Video file path
     * @param hasAudio   Indicates if the original video has audio track
     * @param scaleType  View scale type
     * @param editInfo   Video edit data
     * @param itemHost   Item manager
     */
    public VideoEditPlayer(Context context, String path, boolean hasAudio,
                           ScaleType scaleType, VideoEditInfo editInfo,
                           ItemHost itemHost) {
        // Only stores the arguments. The file is read later, in attachToContainer.
        this.context = context;
        srcPath = path;
        srcFile = new File(srcPath);
        this.scaleType = scaleType;
        this.editInfo = editInfo;
        itemManager = itemHost;

        // Matches FFmpeg progress times. GMT keeps the parsed Date's getTime equal to the elapsed
        // time with no zone shift, so "00:01:00.00" gives 60,000 ms.
        this.timeFormat = new SimpleDateFormat("HH:mm:ss.SS");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        noAudio = !hasAudio;
    }

    /**
     * Update time range
     * @param startTimeUs   start time
     * @param endTimeUs     end time
     */
    public void updateTime(long startTimeUs, long endTimeUs) {
        // Pushes a new trim range, in source microseconds, to the preview feeder (for progress and
        // maxRange) and to the decoder. Before attach or before the preview surface exists, the
        // matching part does nothing. editInfo is not changed here.
        if (previewClock != null) {
            previewClock.setRange(startTimeUs, endTimeUs);
        }

        if (encoderController != null) {
            encoderController.setRange(startTimeUs, endTimeUs);
        }
    }

    /**
     * Attach video preview and editor view to container
     *
     * @param container   Container the view will be attached.
     */
    public void attachToContainer(final ViewGroup container) {
        this.container = container;
        // Old children are removed right away, while the new video view is built later, inside the
        // Completable below.
        this.container.removeAllViews();

        // The work is subscribed on the Android main thread, so the view is created and laid out
        // there. Container width and height are read when it runs, not when this method is called.
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                File file = new File(srcPath);
                // An empty path or a missing file ends the Completable with FileNotFoundException,
                // which onError below only logs, so no view is attached.
                if (TextUtils.isEmpty(srcPath)) {
                    emitter.onError(new FileNotFoundException("mSrcFilePath is Empty " + srcPath));
                    return;
                } else if (!file.exists()) {
                    emitter.onError(new FileNotFoundException("VideoSingleEditFragment, FILE NOT EXISTS" + srcPath));
                    return;
                }

                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(srcPath);

                    String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String r = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    retriever.release();

                    // A key missing from the metadata keeps the previous value, 0 on the first
                    // run. A non-numeric value throws NumberFormatException, which the catch turns
                    // into onError.
                    if (w != null) {
                        srcWidth = Integer.parseInt(w);
                    }
                    if (h != null) {
                        srcHeight = Integer.parseInt(h);
                    }
                    if (r != null) {
                        rotation = Integer.parseInt(r);
                    }

                    if (d != null) {
                        durationMs = Long.parseLong(d);
                        durationUs = durationMs * 1000;
                    }

                    // Without editInfo or a container nothing is built, yet the Completable still
                    // completes and onComplete runs.
                    if (editInfo != null && VideoEditPlayer.this.container != null) {
                        // Sets up the music player first, so play and seekTo have it once the view
                        // exists.
                        prepareMusic(editInfo);
                        // Only an existing controller gets the speed here. New controllers receive
                        // editInfo.speed through their clocks in createEncoderConfig.
                        if (encoderController != null) {
                            encoderController.setSpeed(editInfo.speed);
                        }

                        // Preview feeder bounded by the trim range, in source microseconds.
                        previewClock = new PreviewFeeder(editInfo.startTimeUs, editInfo.endTimeUs);
                        playerView = new VideoPlayer(VideoEditPlayer.this.container.getContext(), editInfo, previewClock);
                        playerView.setViewSize(srcWidth, srcHeight);
                        playerView.setRotation(rotation);
                        // The aspect mode is set before fitLayout runs, because fitLayout branches
                        // on the player's video mode.
                        playerView.setAspectMode(editInfo.ratioType);

                        // If the player has no GL view, nothing is added and no size is reported.
                        GLSurfaceView videoView = playerView.getGlView();
                        if (videoView != null) {
                            // LinearLayout and RelativeLayout containers keep their size. The
                            // video view starts at the full container size, centered, and
                            // fitLayout then shrinks it to the fitted size.
                            if (VideoEditPlayer.this.container instanceof LinearLayout) {
                                LinearLayout.LayoutParams params =
                                        new LinearLayout.LayoutParams(
                                                VideoEditPlayer.this.container.getWidth(),
                                                VideoEditPlayer.this.container.getHeight());
                                params.gravity = Gravity.CENTER;
                                params = (LinearLayout.LayoutParams) fitLayout(params, VideoEditPlayer.this.container);
                                videoView.setLayoutParams(params);
                            } else if (VideoEditPlayer.this.container instanceof RelativeLayout) {
                                RelativeLayout.LayoutParams params =
                                        new RelativeLayout.LayoutParams(
                                                VideoEditPlayer.this.container.getWidth(),
                                                VideoEditPlayer.this.container.getHeight());
                                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                params = (RelativeLayout.LayoutParams) fitLayout(params, VideoEditPlayer.this.container);
                                videoView.setLayoutParams(params);
                            } else {
                                // Any other container type is itself resized by fitLayout, and the
                                // video view fills it.
                                VideoEditPlayer.this.container.setLayoutParams(fitLayout(VideoEditPlayer.this.container.getLayoutParams(), VideoEditPlayer.this.container));
                                videoView.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                            }

                            // Reports the size fitLayout just computed.
                            if (listener != null) {
                                listener.onSizeChanged(outWidth, outHeight);
                            }

                            // Edit data and items are applied to the player before its view is
                            // attached to the container.
                            playerView.applyEditData(itemManager);
                            VideoEditPlayer.this.container.addView(videoView);
                        }
                    }

                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                    e.printStackTrace();
                }
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                        // When the context is VideoEditActivity it adds its free crop item. Items
                        // are resumed after that.
                        if (VideoEditActivity.class.isInstance(context)) {
                            ((VideoEditActivity) VideoEditActivity.class.cast(context)).addFreeCropItem();
                        }

                        itemManager.onResume();
                    }

                    // A failure is only logged. The listener gets no onError, so the caller sees
                    // only that no view appeared.
                    @Override
                    public void onError(Throwable e) {
                        //report e to crashLytics
                        CrashlyticsUtils.logException(e);
                    }
                });
    }

    /**
     * 0 until the asynchronous part of attachToContainer has read the metadata.
     */
    public int getSrcWidth() {
        return srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    /**
     * @return The GLSurfaceView instance or null if not attached
     */
    public GLSurfaceView getPlayerView() {
        // Null before attach completes, after release, or when the player built no GL view.
        return playerView != null ? playerView.getGlView() : null;
    }

    /**
     * Pass layout change event to editor.
     * The first two values are applied as the new view size.
     */
    public void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {
        // Only the new size is used. The old size is ignored.
        applyLayout(width, height);
    }

    /**
     * Set up display mode and adjust the preview if necessary
     *
     * @param mode Display mode
     */
    public void setDisplayMode(int mode) {
        // The mode is changed first, so the relayout below fits the view to the new aspect ratio
        // at the container's current size.
        if (playerView != null) {
            playerView.setAspectMode(mode);
        }

        if (container != null) {
            applyLayout(container.getWidth(), container.getHeight());
        }
    }

    /**
     * Copies the view's current params, so margins and similar settings are kept, forces the given
     * size, and lets fitLayout shrink it. Items are re-translated to the fitted size before the
     * view takes the params. Only LinearLayout and RelativeLayout containers are laid out.
     * onSizeChanged fires in every case, with the last outWidth and outHeight.
     */
    private void applyLayout(int width, int height) {
        if (container != null && playerView != null) {
            GLSurfaceView videoView = playerView.getGlView();
            if (videoView != null) {
                ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                if (container instanceof LinearLayout) {
                    LinearLayout.LayoutParams params ;
                    if (layoutParams != null) {
                        params = new LinearLayout.LayoutParams(layoutParams);
                    } else {
                        params = new LinearLayout.LayoutParams(width, height);
                    }

                    params.width = width;
                    params.height = height;
                    params.gravity = Gravity.CENTER;
                    params = (LinearLayout.LayoutParams) fitLayout(params, container);
                    // Items are moved to the new video size and pushed back into the player, so
                    // overlays line up with the resized view.
                    if (itemManager != null) {
                        itemManager.updateItemTranslationTo(params.width, params.height);
                        playerView.setItems(itemManager.getItems());
                    }

                    videoView.setLayoutParams(params);
                } else if (container instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params ;
                    if (layoutParams != null) {
                        params = new RelativeLayout.LayoutParams(layoutParams);
                    } else {
                        params = new RelativeLayout.LayoutParams(width, height);
                    }

                    params.width = width;
                    params.height = height;
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    params = (RelativeLayout.LayoutParams) fitLayout(params, container);
                    if (itemManager != null) {
                        itemManager.updateItemTranslationTo(params.width, params.height);
                        playerView.setItems(itemManager.getItems());
                    }

                    videoView.setLayoutParams(params);
                }
            }
        }

        if (listener != null) {
            listener.onSizeChanged(outWidth, outHeight);
        }
    }

    /**
     * Same as the two-argument form, with no callback.
     */
    private void prepareMusic(final VideoEditInfo info) {
        prepareMusic(info, null);
    }

    /**
     * Initialize music player by player data
     * @param info Video edit info holding the music
     * @param callback Callback upon ready to play
     */
    private void prepareMusic(final VideoEditInfo info, final PreparedCallback callback) {
        // Any existing player is stopped and released first, so only one MediaPlayer exists. If
        // info has no music, this simply leaves no player.
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }

        // Without music or with an empty path, musicPlayer stays null and the music checks
        // elsewhere are skipped.
        if (info != null &&
                info.music != null &&
                !TextUtils.isEmpty(info.music.path)) {

            musicPath = info.music.path;
            // startOffsetMs holds the music start offset in milliseconds. It is kept in seconds
            // here. For example, 2500 becomes 2.5 s.
            musicStartSec = info.music.startOffsetMs / 1000.0f;

            musicPlayer = new MediaPlayer();
            musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null && info.music != null) {
                        // durationMs is overwritten with the full music duration in milliseconds
                        // once the track is prepared. The playback checks in play and seekTo
                        // compare against this value.
                        info.music.durationMs = mp.getDuration();
                        info.music.prepared = true;
                        // start followed at once by pause moves the player from Prepared into the
                        // Paused state before seekTo(0) positions it.
                        mp.start();
                        mp.pause();
                    }

                    // seekTo(0) moves the decoder to the start and puts the music at its offset,
                    // e.g. 2.5 s becomes position 2,500 ms.
                    seekTo(0);

                    if (callback != null) {
                        callback.onPrepared();
                    }
                }
            });

            musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });

            musicPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {

                }
            });

            // A failure in setDataSource or prepare is only printed. musicPlayer stays non-null
            // but unprepared, and music.prepared is not set.
            try {
                musicPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });

                musicPlayer.setDataSource(musicPath);
                // prepare runs synchronously and blocks the calling thread until the track is
                // ready.
                musicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Computes outWidth and outHeight for the current scale type and writes them into params,
     * returning the same object. The screen size is the default box, and any explicit width or
     * height in params replaces that dimension.
     */
    private ViewGroup.LayoutParams fitLayout(final ViewGroup.LayoutParams params, ViewGroup container) {
        int screenWidth = DensityUtils.getScreenWidth(context);
        int screenHeight = DensityUtils.getScreenHeight(context);
        switch (scaleType) {
            case SCALE_TYPE_FIT_CENTER:
                if (context != null) {
                    int mode = playerView.getVideoMode();
                    // Video mode 2 fits the source's own aspect ratio and applies rotation. Other
                    // modes fit the ratio from AspectRatios.
                    if (mode == 2) {
                        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                            screenWidth = params.width;
                        }

                        if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                            screenHeight = params.height;
                        }

                        // Fits the source inside the box. For example, 1920×1080 in a 1080×1500
                        // box: 1.78 > 0.72, so the width is 1080 and the height is 1080×1080/1920
                        // = 607.
                        if ((float) srcWidth / srcHeight >
                                (float) screenWidth / screenHeight) {
                            outWidth = screenWidth;
                            outHeight = screenWidth * srcHeight / srcWidth;
                        } else {
                            outWidth = srcWidth * screenHeight / srcHeight;
                            outHeight = screenHeight;
                        }

                        int totalRotation = rotation + ((editInfo != null) ? editInfo.rotation : 0);
                        // Metadata rotation plus the user's rotation, wrapped to 0–359. For
                        // example, 90 + 270 = 360 becomes 0, so there is no swap.
                        totalRotation = totalRotation % 360;
                        // Swap width and height for 90/270 degree rotations
                        if (outWidth != outHeight && totalRotation / Rotation.ROTATION_90.asInt() % 2 != 0) {
                            // Three XORs exchange outWidth and outHeight without a temporary
                            // variable. The outWidth != outHeight check is needed because
                            // XOR-swapping equal values is pointless here.
                            outWidth = outWidth ^ outHeight;
                            outHeight = outHeight ^ outWidth;
                            outWidth = outWidth ^ outHeight;
                        }

                        // The swap can make the size larger than the container, so one side is
                        // clamped and the other scaled by the kept ratio. For example, 607×1080 in
                        // a 1080×900 container: the height becomes 900 and the width becomes
                        // (int)(900 × 0.562) = 505.
                        if (container != null) {
                            int maxWidth = container.getWidth();
                            int maxHeight = container.getHeight();

                            float scaleRatio = (float) outWidth / outHeight;
                            if (outWidth > maxWidth) {
                                outWidth = maxWidth;
                                outHeight = (int) (maxWidth / scaleRatio);
                            } else if (outHeight > maxHeight) {
                                outHeight = maxHeight;
                                outWidth = (int) (maxHeight * scaleRatio);
                            }
                        }

                        break;
                    }

                    // ratioValue gives width divided by height, and ratioSize gives the pair of
                    // terms used for integer scaling.
                    float scaleRatio = AspectRatios.ratioValue(playerView.getVideoMode());
                    int[] ratios = AspectRatios.ratioSize(playerView.getVideoMode());

                    if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                        screenWidth = params.width;
                    }

                    if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        screenHeight = params.height;
                    }

                    // For a mode whose ratioSize is {4, 5}, in a 1080×1500 box: 0.8 > 0.72, so the
                    // width is 1080 and the height is 1080×5/4 = 1350.
                    if (scaleRatio > (float) screenWidth / screenHeight) {
                        outWidth = screenWidth;
                        outHeight = screenWidth * ratios[1] / ratios[0];
                    } else {
                        outWidth = screenHeight * ratios[0] / ratios[1];
                        outHeight = screenHeight;
                    }
                }
                break;
            case SCALE_TYPE_FILL_SCREEN:
                if (context != null) {
                    // Fill mode ignores params and the source ratio, and uses the full screen
                    // size.
                    outWidth = screenWidth;
                    outHeight = screenHeight;
                }
                break;
            // CUSTOMIZE keeps the previous outWidth and outHeight, which then overwrite params
            // below.
            default:
                break;
        }

        params.width = outWidth;
        params.height = outHeight;
        return params;
    }

    public void setListener(EditStateListener listener) {
        this.listener = listener;
    }

    /**
     * Stop, release and detach player view from container
     */
    public void stop() {
        // Same as stopAndRelease with no callback.
        stopAndRelease((ReleaseCallback) null);
    }

    /**
     * Stop, release and detach player view from container
     * @param callback Callback upon release
     */
    public void stopAndRelease(ReleaseCallback callback) {
        // Runs at most once, and only if a decoder exists. Otherwise nothing is released and the
        // callback is not called. The listener is cleared first, so callbacks that check it, such
        // as the clocks' release methods, report nothing during teardown.
        if (!released && encoderController != null) {
            released = true;

            listener = null;
            encoderController.pause();
            // The view, surface and music are freed only after the decoder has finished releasing.
            // The field is cleared at once, so other methods already see no decoder.
            encoderController.releaseWithCallback(() -> releaseAndNotify(callback));
            encoderController = null;
        }
    }

    private void releaseAndNotify(ReleaseCallback callback) {
        // Frees the view, surface and music first, then tells the caller.
        releaseResources();

        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Pauses the GL view before releasing the player that owns it, then frees the decoder surface
     * and the music player.
     */
    private void releaseResources() {
        if (playerView != null) {
            if (playerView.getGlView() != null) {
                playerView.getGlView().onPause();
            }
            playerView.release();

            playerView = null;
        }

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Start playing video and music if added
     */
    public synchronized void play() {
        // Needs the view and decoder built by attach and the preview surface. It does nothing
        // while a save is pending or running.
        VideoPlayer.VideoState playerState = playerView.getState();
        if (playerState == VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING ||
                playerState == VideoPlayer.VideoState.VIDEO_STATE_SAVING) {
            return;
        }

        // The processor is switched on again unless playback is resuming from PAUSED.
        if (playerState != VideoPlayer.VideoState.VIDEO_STATE_PAUSED) {
            playerView.setProcessorEnabled(true);
        }


        playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_PLAYING);
        // The view moves to the decoder's current time before the decoder starts, so overlays
        // match the first frame shown.
        playerView.seekTo(encoderController.getCurrentTime());
        encoderController.start();

        if (musicPlayer != null && !musicPlayer.isPlaying() && editInfo != null && editInfo.music != null) {
            // Music starts only while video time is inside the playable music. With 30,000 ms of
            // music and a 2.5 s offset, it plays while the time is under 27,500 ms.
            if (currentTimeUs / 1000 < editInfo.music.durationMs - musicStartSec * 1000) {
                musicPlayer.start();
            }
        }

        if (listener != null) {
            listener.onResumed();
        }
    }

    /**
     * @return <B>true</B> if video is currently playing
     */
    public synchronized boolean isPlaying() {
        // False after release, when playerView is null.
        return playerView != null && playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_PLAYING;
    }

    /**
     * @return <B>true</B> if video is currently saving
     */
    public synchronized boolean isSaving() {
        return playerView != null && (playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING ||
                playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_SAVING);
    }

    /**
     * Full source duration on the output timeline. At speed 2.0, 10,000,000 µs becomes 5,000,000
     * µs.
     */
    public long getOutputDuration() {
        return editInfo != null ? (long) (durationUs / editInfo.speed) : durationUs;
    }

    public long getDuration() {
        // Trimmed length, capped at the source length, on the output timeline. A trim from
        // 1,000,000 to 7,000,000 µs at speed 2.0 gives 3,000,000 µs.
        return editInfo != null ? (long) (Math.min(editInfo.endTimeUs - editInfo.startTimeUs, durationUs) / editInfo.speed) : durationUs;
    }

    public long getPreviewTime() {
        // Time of the decoder's last frame, or 0 without a decoder.
        return encoderController != null ? encoderController.getLastFrameTime() : 0;
    }

    public long getEncodedTime() {
        // Decoder clock time. Without a decoder it reports the full source duration.
        return encoderController != null ? encoderController.getClockTime() : durationUs;
    }

    /**
     * Pause video and music. Notify listener.
     */
    public synchronized void pause() {
        if (playerView != null && encoderController != null) {
            VideoPlayer.VideoState playerState = playerView.getState();
            // A save in progress makes pause return early, so the music keeps its state and the
            // listener hears nothing.
            if (playerState == VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING ||
                    playerState == VideoPlayer.VideoState.VIDEO_STATE_SAVING) {
                return;
            }

            playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_PAUSED);
            encoderController.pause();
        }

        // Music is paused and the listener told even when no view or decoder exists.
        if (musicPlayer != null) {
            musicPlayer.pause();
        }

        if (listener != null) {
            listener.onPaused();
        }
    }

    /**
     * Seek video to certain time position
     *
     * @param timeMicroSecond Time position in microsecond
     */
    public synchronized void seekTo(long timeMicroSecond) {
        // Converts output time to source time. At speed 2.0, 2,000,000 µs becomes 4,000,000 µs.
        // Speed 0 leaves the value unscaled.
        if (editInfo != null && editInfo.speed != 0) {
            timeMicroSecond *= editInfo.speed;
        }

        if (encoderController != null) {
            encoderController.seekToFrame(timeMicroSecond);
        }

        if (editInfo != null && editInfo.music != null && musicPlayer != null) {
            // Music position is in milliseconds, offset by the music start. Once the video passes
            // the end of the playable music (durationMs minus the offset), the music stops and
            // rewinds instead of seeking past its end.
            int videoPos = (int) (timeMicroSecond / 1000);
            // With a 2.5 s offset, startPos is 2,500. For 30,000 ms of music, video at 4,000 ms
            // seeks the music to 6,500, and 28,000 ms (at least 27,500) pauses and rewinds it if
            // it is playing.
            int startPos = (int) Math.floor(musicStartSec * 1000);
            if (videoPos >= editInfo.music.durationMs - startPos) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                    musicPlayer.seekTo(0);
                }
            } else {
                musicPlayer.seekTo(videoPos + startPos);
            }
        }
    }

    /**
     * @return Current playback speed, 0 if no decoder.
     */
    public float getSpeed() {
        // Speed as reported by the decoder, which may differ from editInfo.speed.
        return (encoderController != null) ? encoderController.getSpeed() : 0.0f;
    }

    /**
     * @param newSpeed Playback speed.
     */
    public void setSpeed(float newSpeed) {
        // Without a decoder nothing changes, and editInfo.speed is left untouched as well.
        if (encoderController != null) {
            if (editInfo != null) {
                editInfo.speed = newSpeed;
            }

            encoderController.setSpeed(newSpeed);
        }
    }

    /**
     * Stop playback and switch to the save-pending state so the encoder
     * starts saving the file asynchronously.
     */
    public void startSaving() {
        // Needs the view from attach. It does nothing while a save is already pending or running.
        final VideoPlayer.VideoState playerState = playerView.getState();
        if (playerState == VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING ||
                playerState == VideoPlayer.VideoState.VIDEO_STATE_SAVING) {
            return;
        }

        if (musicPlayer != null && musicPlayer.isPlaying()) {
            // Music is stopped, not paused, because the final mix takes the music from its file
            // rather than from this player.
            musicPlayer.stop();
        }

        // The state is set to SAVE_PENDING before the decoder pauses, so PreviewFrameClock.pause
        // sees it and refreshes the view. When not playing, the refresh is done here directly.
        if (playerState == VideoPlayer.VideoState.VIDEO_STATE_PLAYING) {
            playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING);
            encoderController.pause();
        } else {
            playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING);
            refreshPlayerView();
        }
    }

    /**
     * Builds a new EncoderController that draws into a Surface over st and returns its encoder
     * config, or null on failure. The view state picks an export or a preview setup.
     */
    private TextureMovieEncoder.EncoderConfig createEncoderConfig(SurfaceTexture st) {
        // Frees the surface over the previous texture before wrapping the new one.
        if (previewSurface != null && previewSurface.isValid()) {
            previewSurface.release();
            previewSurface = null;
        }

        TextureMovieEncoder.EncoderConfig encoderConfig;
        previewSurface = new Surface(st);
        if (encoderController != null) {
            // The old controller's decoders are flushed before the field points to the new
            // controller.
            encoderController.flushDecoders();
        }

        VideoPlayer.VideoState playerState = playerView.getState();
        PlaybackController.PlaybackClock clock = null;
        switch (playerState) {
            case VIDEO_STATE_SAVE_PENDING:
                // Export path: frame times go through ExportFrameClock into frameClock, and audio
                // goes to an AudioRecordSink for the encoder. If frameClock is still null,
                // ExportFrameClock skips queuing.
                ExportFrameClock frameClock = new ExportFrameClock(this.frameClock, editInfo.speed);
                AudioSink audioSink = new AudioRecordSink(this.editInfo.startTimeUs, this.editInfo.endTimeUs);

                clock = new SilentClock(editInfo.speed);
                encoderController = new EncoderController(srcFile,
                        previewSurface,
                        new RecorderCallback(),
                        frameClock,
                        clock,
                        audioSink,
                        editInfo.startTimeUs,
                        editInfo.endTimeUs,
                        editInfo.muted,
                        false,
                        false,
                        noAudio);
                break;
            default:
                // Preview path: frame times pace through PreviewFrameClock into the preview
                // feeder, and audio plays through AudioPlaybackSink.
                PreviewFrameClock previewFrameClock = new PreviewFrameClock(this.previewClock, editInfo.speed);

                clock = new PassiveClock(editInfo.speed);
                AudioSink sink = new AudioPlaybackSink(this.editInfo.startTimeUs, this.editInfo.endTimeUs);

                encoderController = new EncoderController(srcFile,
                        previewSurface,
                        new RecorderCallback(),
                        previewFrameClock,
                        clock,
                        sink,
                        editInfo.startTimeUs,
                        editInfo.endTimeUs,
                        editInfo.muted,
                        true,
                        true,
                        noAudio);
                // Sets the preview pacing to the frame rate the new decoder reports.
                if (previewFrameClock instanceof FrameTimer) {
                    ((FrameTimer) previewFrameClock).setFrameRate(encoderController.getFrameRate());
                }

                // A fresh preview controller leaves the view paused until play is called.
                playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_PAUSED);
                break;
        }

        try {
            // Without music the encoder writes the final file. With music it writes a temp file
            // that mixAudio later combines into the final file.
            File outFile = new File((musicPath == null) ? createOutputPath() : createTempPath());
            if (encoderController != null) {
                // An unsupported format returns null. onSurfaceCreated turns that into
                // listener.onError.
                if (!isFormatSupported()) {
                    AppLog.debug("Failed to prepare decoder: video format unsupported!");
                    return null;
                }

                // The source rotation and edit info go into the config, with a start offset of 0.
                encoderConfig = encoderController.createEncoderConfig(outFile, 0L, rotation, editInfo);
            } else {
                AppLog.debug("Failed to prepare decoder: decoder instance is null");
                return null;
            }
        } catch (Exception e) {
            AppLog.debug("failed to create target config!");
            return null;
        }

        return encoderConfig;
    }

    /**
     * Rejects more than two audio channels. Otherwise it passes when there is no decoder, when the
     * source has audio, or when the color format is 0 or 12. A source flagged as having no audio
     * with any other color format fails.
     */
    private boolean isFormatSupported() {
        if (encoderController != null && encoderController.hasAudioTrack()) {
            if (encoderController.getAudioPlayer().getChannelCount() > 2) {
                // more than 2 audio channels is not supported
                return false;
            }
        }

        return encoderController == null ||
                !noAudio ||
                encoderController.getColorFormat() == 0 ||
                encoderController.getColorFormat() == 12;
    }

    /**
     * Asks the player to redraw. While a save is pending, this is what starts the export pipeline.
     */
    private void refreshPlayerView() {
        if (playerView != null) {
            playerView.refresh();
        }
    }

    /**
     * Starts a new TextureMovieEncoder for the export config. A null config, from a failed
     * createEncoderConfig, starts nothing.
     */
    private void startEncoder(final TextureMovieEncoder.EncoderConfig config) {
        if (config == null) {
            return;
        }

        movieEncoder = new TextureMovieEncoder();
        final AudioSink audioSink = encoderController.getAudioPlayer();
        // The record sink receives the encoder so that decoded audio is pushed into it.
        if (audioSink != null && audioSink instanceof AudioRecordSink) {
            ((AudioRecordSink) audioSink).setEncoder(movieEncoder);
        }

        // Normal orientation is used because rotation is already part of the config built in
        // createEncoderConfig.
        movieEncoder.setCameraOrientation(Rotation.NORMAL.asInt());
        movieEncoder.setOnEncoderStatusUpdateListener(new TextureMovieEncoder.OnEncoderStatusUpdateListener() {
            @Override
            public void onStartSuccess() {
                // Dropped after release or teardown. Otherwise the view switches to SAVING and the
                // decoder starts, which begins the frame flow into FrameFeeder.
                if (released || encoderController == null || playerView == null) {
                    return;
                }

                if (listener != null) {
                    listener.onSaveStarted();
                }

                playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_SAVING);
                encoderController.start();
            }

            @Override
            public void onVideoSaveProgress(long timeElapsed) {
                if (listener != null) {
                    // Locks on the listener so that this update and the one in parseProgress don't
                    // interleave. Audio progress counts only when an audio track is actually
                    // encoded.
                    synchronized (listener) {
                        encodedTimeUs = timeElapsed;
                        listener.onProgressAll(encodedTimeUs,
                                (encoderController != null && encoderController.hasAudioTrack() && !encoderController.isSilent()) ?
                                        audioProgressUs :
                                        encodedTimeUs,
                                (TextUtils.isEmpty(musicPath)) ? encodedTimeUs : musicTimeUs,
                                getDuration());
                    }
                }
            }

            @Override
            public void onStopSuccess() {
                // Without music, the encoder's file is final: counters are reset and onSaved
                // fires, but only when a listener is set. With music, the mix is posted to the
                // container's thread and onSaved comes from mixAudio.
                if (musicPath == null) {
                    if (listener != null) {
                        musicTimeUs = 0;
                        audioProgressUs = 0;
                        encodedTimeUs = 0;
                        listener.onSaved(config.getOutputFile().getAbsolutePath());
                    }
                } else if (container != null && movieEncoder != null) {
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mixAudio(movieEncoder.getOutputFile().getAbsolutePath(), musicPath, createOutputPath());
                            } catch (Exception e) {
                                AppLog.debug("failed to create final result path!!!!!");
                            }
                        }
                    });
                }

                if (playerView != null) {
                    // Back to INITIALIZED in both branches once the encoder has stopped.
                    playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_INITIALIZED);
                }
            }

            @Override
            public void onAudioSaveProgress(long timeElapsed) {
                // Ignored after release. The music value mirrors video progress when there is no
                // music.
                if (!released && listener != null) {
                    audioProgressUs = timeElapsed;
                    listener.onProgressAll(encodedTimeUs,
                            audioProgressUs,
                            (TextUtils.isEmpty(musicPath)) ? encodedTimeUs : musicTimeUs,
                            getDuration());
                }
            }
        });

        // Recording starts only when checkRecordingStatus(2) holds and the config has an output
        // file. Otherwise no save starts and no save callback fires.
        if (movieEncoder.checkRecordingStatus(2) && config.getOutputFile() != null) {
            config.setEncoderListener(new TextureMovieEncoder.EncoderListener() {
                @Override
                public void onEglCoreCreateFailed(String errMessage) {
                }

                @Override
                public void onMediaCodeConfigureFailed(int type, String errCode, int width, int height) {
                    if (listener != null) {
                        // A codec configuration failure reaches the listener as error code 10003.
                        listener.onError(10003);
                    }
                }

                @Override
                public void onQueryMediaCodecInfoDone(int type) {
                }
            });

            // A silent source records no audio track. Otherwise audio comes in through the data
            // feed that AudioRecordSink fills.
            movieEncoder.startRecording(config,
                    null,
                    (encoderController.isSilent()) ?
                            TextureMovieEncoder.AudioRecordType.AUDIO_RECORD_TYPE_NO_AUDIO :
                            TextureMovieEncoder.AudioRecordType.AUDIO_RECORD_TYPE_DATA_FEED);
        }
    }

    private void mixAudio(final String video, final String audio, final String output) {
        FfmpegCommandBuilder commandBuilder = new FfmpegCommandBuilder();
        // The duration is given in seconds, so 12,345 ms becomes 12.345.
        commandBuilder.setDuration(durationMs / 1000f);

        final String command[];
        final long startTime = SystemClock.elapsedRealtime();
        DisposableObserverBase audioMixObserver = new DisposableObserverBase() {
            @Override
            public void onNext(Object progress) {
                // Each progress line from FFmpeg updates musicTimeUs.
                parseProgress((String) progress);
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed or timed-out mix reaches the listener as error code 10002, and the temp
                // file is left in place.
                if (listener != null) {
                    listener.onError(10002);
                }
            }

            @Override
            public void onComplete() {
                if (movieEncoder != null && movieEncoder.getOutputFile() != null) {
                    try {
                        if (movieEncoder.getOutputFile().exists()) {
                            movieEncoder.getOutputFile().delete();
                        }
                    } catch (Exception e) {
                        AppLog.debug("failed to delete temp video file!");
                    }
                }

                if (listener != null) {
                    listener.onProgressAll(getDuration(), getDuration(), getDuration(), getDuration());
                    listener.onSaved(output);
                    musicTimeUs = 0;
                    audioProgressUs = 0;
                    encodedTimeUs = 0;
                }

            }

            // Takes the text after "time=" up to the next space. "frame=9 time=00:00:02.00
            // bitrate=x" gives "00:00:02.00", which is 2,000 ms, so musicTimeUs becomes 2,000,000.
            public void parseProgress(String progressStr) {
                if (!TextUtils.isEmpty(progressStr)) {
                    String str = progressStr.substring(progressStr.indexOf("time=") + 5);
                    String time = str.substring(0, str.indexOf(" "));
                    Date progressDate;
                    try {
                        if (timeFormat != null) {
                            progressDate = VideoEditPlayer.this.timeFormat.parse(time);
                            if (listener != null) {
                                synchronized (listener) {
                                    musicTimeUs = (progressDate.getTime()) * 1000;
                                    listener.onProgressAll(encodedTimeUs, audioProgressUs, musicTimeUs, getDuration());
                                }
                            }
                        }
                    } catch (ParseException e) {
                        AppLog.debug("failed to parse time format from FFMpeg! time str = \"" + time + "\"");
                    }

                }
            }
        };
        // Mixes the music from musicStartSec into the video. The video's own audio is kept only
        // when shouldMuteAudio is false.
        command = commandBuilder.buildAudioMixCommand(video, audio, musicStartSec, output, !shouldMuteAudio());

        // Runs the command asynchronously with a timeout of 10. Progress lines, errors and
        // completion come back through the observer above.
        FFmpegManager.getInstance().runCommandWithTimeout(command, audioMixObserver, 10);
    }

    /**
     * Picks the save folder from PathUtil. If it is missing and cannot be created, it falls back
     * to a folder named after the app under external storage, which is used even if creating it
     * fails. The file name gets the current time in milliseconds and .mp4. An empty folder path
     * throws.
     */
    private String createOutputPath() throws Exception {
        String result = null;

        Calendar time = Calendar.getInstance();
        final String appDir = PathUtil.getSavePath(context.getApplicationContext());
        if (!FolderUtil.isExists(appDir) && !FolderUtil.createFolder(appDir)) {
            String saveRootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + context.getApplicationContext().getString(R.string.app_name);
            if (!FolderUtil.isExists(saveRootDir) && !FolderUtil.createFolder(saveRootDir)) {
                AppLog.error("Failed to create Folder");
            }
            result = saveRootDir;
        } else {
            result = appDir;
        }

        if (TextUtils.isEmpty(result)) {
            throw new Exception("Cannot create saving folder.");
        }

        result += File.separator + "PhotoGrid_" + time.getTimeInMillis() + ".mp4";
        return result;
    }

    private String createTempPath() throws Exception {
        String result = null;

        Calendar time = Calendar.getInstance();
        // The temp folder sits under the save path, using the temp directory name from
        // ImageLibConfig.
        final String appDir = PathUtil.getSavePath(TheApplication.getAppContext()) + ImageLibConfig.FileStorage.getTempDirName();
        // Unlike createOutputPath there is no fallback: if the folder can't be made, the method
        // throws.
        if (FolderUtil.isExists(appDir) || FolderUtil.createFolder(appDir)) {
            result = appDir;
        } else {
            AppLog.error("Failed to create temp folder");
        }

        if (TextUtils.isEmpty(result)) {
            throw new Exception("Cannot create saving folder.");
        }

        result += File.separator + "PhotoGrid_temp_" + time.getTimeInMillis() + ".mp4";
        return result;
    }

    /**
     * Queues decoded frame times and feeds rendered frames to the encoder
     * while exporting video.
     */
    private class FrameFeeder implements ExportRenderer.Listener {
        /**
         * Frame times queued by ExportFrameClock on the decoder side and taken by onFrameAvailable
         * on the render side. This queue is also the lock for all queue access in the class.
         */
        private Queue<Long> frameTimes = new LinkedList<>();
        /**
         * Running index of each queued frame, kept in step with frameTimes.
         */
        private Queue<Integer> frameIndexes = new LinkedList<>();
        /**
         * Output timestamps waiting to be written to the encoder.
         */
        private Queue<Long> outputTimes = new LinkedList<>();
        /**
         * Texture handles that arrived with no queued frame time.
         */
        private Queue<Integer> skippedIndexes = new LinkedList<>();
        /**
         * Time of the newest queued frame. RecorderCallback.onStop uses it to set where the video
         * ends.
         */
        private long lastFrameTime = 0;
        private long minGap = 0;
        private float[] matrix = new float[16];
        private int frameCount = 0;

        public FrameFeeder() {
            Matrix.setIdentityM(matrix, 0);
        }

        /**
         * Empties the time and index queues and restarts the frame count at a new starting time.
         * ExportFrameClock calls it on its first frame.
         */
        public void resetTimeline(long lastFrameTime) {
            synchronized (frameTimes) {
                frameTimes.clear();
                frameIndexes.clear();
                this.lastFrameTime = lastFrameTime;
                frameCount = 0;
                minGap = 0;
            }
        }

        /**
         * Called once per decoded export frame, with its time already on the output timeline.
         */
        public void enqueueFrame(long time) {
            synchronized (frameTimes) {
                frameTimes.offer(time);
                frameIndexes.offer(frameCount++);
                lastFrameTime = time;

                minGap = Math.min(minGap, Math.abs(time - time));
            }
        }

        /**
         * Returns -1 when empty. Export waiters poll this until it reads -1.
         */
        public long peekFrameTime() {
            long result = -1;
            synchronized (frameTimes) {
                if (frameTimes.size() != 0) {
                    result = frameTimes.peek();
                }
            }

            return result;
        }

        public long getLastFrameTime() {
            return lastFrameTime;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

        }

        @Override
        public void onFrameAvailable(float[] matrix, int textureHandle, int frameBufferHandle, boolean skip) {
            // The trim start on the output timeline, matching the queued times that
            // ExportFrameClock divided by speed.
            final long startTimeUs = (long) (editInfo.startTimeUs / editInfo.speed);

            if (movieEncoder != null) {
                synchronized (frameTimes) {
                    // Frames are handled only while checkRecordingStatus(1) holds. Otherwise they
                    // are dropped and the queues are left alone.
                    if (movieEncoder.checkRecordingStatus(1)) {
                        Integer index = frameIndexes.peek();
                        Long ts = frameTimes.peek();
                        if (ts != null && index != null) {
                            // Output timestamps are measured from the trim start on the scaled
                            // timeline. For example, with start 3,000,000 µs at factor 1.0, a
                            // frame queued at 3,500,000 µs is written at 500,000 µs. A frame
                            // before the start is written at zero instead of a negative time.
                            long outTime = (ts - startTimeUs >= 0) ? ts - startTimeUs : 0;
                            // Its output time is queued, and for a frame that is not skipped it is
                            // taken straight back and written with the frame.
                            outputTimes.offer(outTime);
                            if (!skip) {
                                Integer skipIndex = skippedIndexes.poll();
                                if (skipIndex == null || skipIndex != frameBufferHandle) {
                                    outTime = outputTimes.poll();
                                    movieEncoder.convertFrameAvailable(outTime,
                                            matrix,
                                            GlUtil.IDENTITY_MATRIX,
                                            frameBufferHandle);
                                }
                            }

                            // The frame time and index are removed whether or not the frame was
                            // written, so the queue advances one entry per rendered frame.
                            frameTimes.poll();
                            frameIndexes.poll();
                        } else {
                            // No frame time was waiting, so the texture handle is remembered
                            // instead.
                            skippedIndexes.offer(textureHandle);
                        }
                    }
                }
            }
        }

        @Override
        public void onFrameReady() {
            if (playerView != null) {
                playerView.renderFrame();
            }
        }

        @Override
        public void onFrameListen() {
            // Once the export pipeline exists, its texture is hooked to render on each new frame.
            // Only then is the export controller built, since the state is SAVE_PENDING, and the
            // encoder started.
            if (playerView != null) {
                SurfaceTexture texture = playerView.getExportTexture();
                if (texture != null) {
                    texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            if (playerView != null) {
                                playerView.renderFrame();
                            }
                        }
                    });
                }

                TextureMovieEncoder.EncoderConfig config = createEncoderConfig(texture);
                startEncoder(config);
            }
        }
    }

    /**
     * Queues decoded frame times for preview and forwards preview events
     * to the listener.
     */
    private class PreviewFeeder implements PreviewRenderer.Listener {
        /**
         * Trim bounds in source microseconds. rangeStart turns preview times into times measured
         * from the trim start.
         */
        private long rangeStart, rangeEnd;
        private Queue<Long> queuedTimes = new LinkedList<>();
        private Queue<Integer> queuedIndexes = new LinkedList<>();
        private long lastTime = 0;
        private long minGap = 0;
        /**
         * Trimmed length capped at the output duration. A range of 2–8 s with a 10 s output gives
         * 6,000,000 µs.
         */
        private long maxRange = getHostTime();
        private float[] matrix = new float[16];
        private int frameCount = 0;

        public PreviewFeeder(long startTimeUs, long endTimeUs) {
            Matrix.setIdentityM(matrix, 0);
            setRange(startTimeUs, endTimeUs);
        }

        /**
         * Also recomputes maxRange from the new bounds.
         */
        public void setRange(long startTimeUs, long endTimeUs) {
            this.rangeStart = startTimeUs;
            this.rangeEnd = endTimeUs;
            maxRange = Math.min(rangeEnd - rangeStart, getHostTime());
        }

        /**
         * Empties both preview queues and restarts the frame count at the given time.
         */
        public void resetPreview(long lastFrameTime) {
            synchronized (queuedTimes) {
                queuedTimes.clear();
                queuedIndexes.clear();
                lastTime = lastFrameTime;
                frameCount = 0;
                minGap = 0L;
            }
        }

        /**
         * Called by PreviewFrameClock once per preview frame, with its time on the output
         * timeline.
         */
        public void enqueuePreview(long time) {
            synchronized (queuedTimes) {
                queuedTimes.offer(time);
                queuedIndexes.offer(frameCount++);
                lastTime = time;
                minGap = Math.min(minGap, Math.abs(time - time));
            }
        }

        private long getHostTime() {
            return getOutputDuration();
        }


        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Once the preview GL surface exists, new texture frames trigger a redraw, and the
            // preview decoder is built over the texture.
            SurfaceTexture st = playerView.getPreviewTexture();
            if (st != null) {
                st.setOnFrameAvailableListener(surfaceTexture -> onTextureFrame(surfaceTexture));
            }

            // Success reports onStarted. A null config reports error code 10001.
            if (createEncoderConfig(st) != null) {
                if (listener != null) {
                    listener.onStarted();
                }
            } else {
                if (listener != null) {
                    listener.onError(10001);
                }
            }
        }

        private void onTextureFrame(SurfaceTexture surfaceTexture) {
            // Each new frame in the preview texture requests a redraw.
            onPreviewFrameReady();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

        }

        @Override
        public void onPreviewStopped() {
            if (listener != null) {
                listener.onStopped();
            }
        }

        @Override
        public void onPreviewTime(long recordedTime) {
            // Relative to the trim start: 5,000,000 µs with a start of 2,000,000 gives 3,000,000
            // µs.
            if (listener != null) {
                encodedTimeUs = recordedTime - rangeStart;
                listener.onProgress(encodedTimeUs, getDuration());
            }
        }

        @Override
        public void onPreviewSetup() {
            // Each call makes a new FrameFeeder, which replaces frameClock, and rebuilds the
            // export pipeline around it.
            if (playerView != null) {
                frameClock = new FrameFeeder();
                playerView.rebuildExportPipeline(context, frameClock, itemManager);
            }
        }

        @Override
        public void onPreviewFrameReady() {
            // Requests a redraw of the GL view.
            if (playerView != null) {
                playerView.requestRender();
            }
        }
    }

    /**
     * This represents the frame processing and timing control for exporting video
     */
    public class ExportFrameClock implements PlaybackController.PlaybackClock {
        /**
         * Long.MIN_VALUE until the first onFrameRendered. The first waitForFrame passes it to
         * resetTimeline.
         */
        private long lastTime = Long.MIN_VALUE;
        private boolean started = false;
        private float speed = 1.0f;
        private FrameFeeder frameFeeder;

        public ExportFrameClock(FrameFeeder frameFeeder, float speed) {
            this.frameFeeder = frameFeeder;
            this.speed = speed;
        }

        @Override
        public boolean waitForFrame(long timeElapsed) {
            // Converts source time to output time. 4,000,000 µs at speed 2.0 gives 2,000,000 µs.
            timeElapsed = (long) (timeElapsed / getSpeed());
            // After the first frame, the decoder thread polls every 10 ms, with no time limit,
            // until the view is processing and frameClock is empty, so one frame at a time moves
            // to the encoder.
            if (started) {
                if (playerView != null) {
                    // wait until the queued frames have been drained by the encoder
                    while (!playerView.isProcessing() || frameClock.peekFrameTime() != -1) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            if (frameFeeder != null) {
                // The first frame resets the feeder's timeline before it is queued.
                if (!started) {
                    frameFeeder.resetTimeline(lastTime);
                    started = true;
                }

                frameFeeder.enqueueFrame(timeElapsed);
            }

            // Returns true after queuing the frame or after skipping when there is no feeder.
            return true;
        }

        @Override
        public long getCurrentTime() {
            return lastTime;
        }

        @Override
        public void onFrameRendered(long lastTime) {
            this.lastTime = lastTime;
        }

        @Override
        public float getSpeed() {
            // Speed 0 is treated as 1 so that the divisions above are well defined.
            return speed != 0 ? speed : 1.0f;
        }

        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
        }

        @Override
        public void pause() {
        }

        @Override
        public void seekTo(long lastTime, boolean canSeekBackward) {
        }

        @Override
        public void resume() {
        }

        @Override
        public void release() {
            if (listener != null) {
                listener.onError(10002);
            }
        }
    }

    /**
     * This represents the frame processing and timing control for preview
     */
    public class PreviewFrameClock extends FrameTimer {
        /**
         * Last rendered frame time, updated by onFrameRendered. Long.MIN_VALUE means nothing has
         * been rendered yet.
         */
        private long lastTime = Long.MIN_VALUE;
        private float speed = 1.0f;
        private PreviewFeeder previewFeeder;

        public PreviewFrameClock(PreviewFeeder previewFeeder, float speed) {
            this.previewFeeder = previewFeeder;
            this.speed = speed;
        }

        @Override
        public boolean waitForFrame(long timeElapsed) {
            // Converts source time to output time before queuing and pacing, e.g. 3,000,000 µs at
            // speed 1.5 gives 2,000,000 µs.
            timeElapsed = (long) (timeElapsed / getSpeed());
            if (previewFeeder != null) {
                // A time equal to the last rendered one clears the preview queue first, so older
                // entries don't sit ahead of it.
                if (timeElapsed == lastTime) {
                    previewFeeder.resetPreview(lastTime);
                }

                previewFeeder.enqueuePreview(timeElapsed);
            }

            // FrameTimer paces the frame using the output-timeline time.
            return super.waitForFrame(timeElapsed);
        }

        @Override
        public void seekTo(long lastTime, boolean canSeekBackward) {
            // The seek is handled by FrameTimer first and then reported to the listener.
            super.seekTo(lastTime, canSeekBackward);

            if (listener != null) {
                listener.onSeek(lastTime, canSeekBackward);
            }
        }

        @Override
        public long getCurrentTime() {
            return lastTime;
        }

        @Override
        public void onFrameRendered(long lastTime) {
            this.lastTime = lastTime;
        }

        @Override
        public float getSpeed() {
            return speed != 0 ? speed : 1.0f;
        }

        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
            super.setSpeed(speed);
        }

        @Override
        public void pause() {
            super.pause();

            // When the preview decoder pauses while a save is pending, the view is refreshed. This
            // triggers the export pipeline.
            if (playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_SAVE_PENDING) {
                refreshPlayerView();
            }
        }

        @Override
        public void release() {
            if (listener != null) {
                listener.onError(10002);
            }
        }
    }

    /**
     * Clock used while saving
     */
    public class SilentClock implements PlaybackController.PlaybackClock {
        /**
         * Written by pause, seekTo and resume, and read by none of the shown methods.
         */
        private long lastTime;
        private float speed = 1.0f;

        public SilentClock(float speed) {
            this.speed = speed;
        }

        @Override
        public boolean waitForFrame(long timeElapsed) {
            // Returns true at once without waiting, and getCurrentTime reports 0.
            return true;
        }

        @Override
        public long getCurrentTime() {
            return 0;
        }

        @Override
        public void onFrameRendered(long lastTime) {
        }

        @Override
        public float getSpeed() {
            return speed != 0 ? speed : 1.0f;
        }

        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
        }

        @Override
        public void pause() {
            synchronized (this) {
                // pause, seekTo and resume only reset lastTime to 0, under this object's lock.
                lastTime = 0;
            }
        }

        @Override
        public void seekTo(long lastTime, boolean canSeekBackward) {
            synchronized (this) {
                this.lastTime = 0;
            }
        }

        @Override
        public void resume() {
            synchronized (this) {
                lastTime = 0;
            }
        }

        @Override
        public void release() {
            // Reports error code 10002 unless the listener has been cleared.
            if (listener != null) {
                listener.onError(10002);
            }
        }
    }

    /**
     * Used in preview setup. It behaves the same as SilentClock: no waiting, time reported as 0,
     * and release reporting error code 10002 unless the listener has been cleared.
     */
    public class PassiveClock implements PlaybackController.PlaybackClock {
        private long lastTime;
        private float speed = 1.0f;

        public PassiveClock(float speed) {
            this.speed = speed;
        }

        @Override
        public boolean waitForFrame(long timeElapsed) {
            return true;
        }

        @Override
        public long getCurrentTime() {
            return 0;
        }

        @Override
        public void onFrameRendered(long lastTime) {}

        @Override
        public float getSpeed() {
            return speed != 0 ? speed : 1.0f;
        }

        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
        }

        @Override
        public void pause() {
            synchronized (this) {
                lastTime = 0;
            }
        }

        @Override
        public void seekTo(long lastTime, boolean canSeekBackward) {
            synchronized (this) {
                this.lastTime = 0;
            }
        }

        @Override
        public void resume() {
            synchronized (this) {
                lastTime = 0;
            }
        }

        @Override
        public void release() {
            if (listener != null) {
                listener.onError(10002);
            }
        }
    }

    /**
     * Receives the decoder's events and routes them by view state: overlay times go to the preview
     * or export renderer, playback ends in PAUSED, and a save is finished by stopping the encoder.
     */
    private class RecorderCallback implements PlaybackController.PlaybackListener {
        @Override
        public void onPlay() {

        }

        @Override
        public void onFrame(long lastTime) {
            if (playerView != null) {
                switch (playerView.getState()) {
                    case VIDEO_STATE_PLAYING:
                    case VIDEO_STATE_PAUSED:
                        if (playerView.getPreviewRenderer() != null) {
                            playerView.getPreviewRenderer().seekOverlayTo(lastTime);
                        }

                        break;
                    case VIDEO_STATE_SAVING:

                        if (playerView.getExportRenderer() != null) {
                            playerView.getExportRenderer().seekOverlayTo(lastTime);
                        }

                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onAudioStart() {

        }

        @Override
        public void onStop() {
            if (playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_PLAYING) {
                playerView.setState(VideoPlayer.VideoState.VIDEO_STATE_PAUSED);

                if (listener != null) {
                    listener.onPlaybackCompleted();
                }
            } else if (playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_SAVING && movieEncoder != null) {
                // While saving, waits up to 100 × 10 ms, about one second, for queued frames to
                // reach the encoder before stopping.
                int ct = 0;
                int count = 100;
                while (playerView.isProcessing() && frameClock.peekFrameTime() != -1 && ct < count) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    ct++;
                }

                // Stop time on the output timeline relative to the trim start. With a trim of
                // 2,000,000 to 8,000,000 µs at speed 1.0 and a last frame at 7,960,000 µs,
                // recording stops at 5,960,000 µs.
                long startTimeUs = (long) (editInfo.startTimeUs / editInfo.speed);
                long endTimeUs = (long) (editInfo.endTimeUs / editInfo.speed);
                movieEncoder.stopVideoRecording(Math.min(frameClock.getLastFrameTime(), endTimeUs) - startTimeUs);
                if (listener != null) {
                    // Video progress is reported as complete. The music value is the full duration
                    // when there is no music.
                    encodedTimeUs = getDuration();
                    listener.onProgressAll(encodedTimeUs, audioProgressUs, (TextUtils.isEmpty(musicPath)) ? getDuration() : musicTimeUs, getDuration());
                }
            }

        }

        @Override
        public void onEnd() {
            if (playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_SAVING && movieEncoder != null) {
                movieEncoder.stopAudioRecording();
            } else if (musicPlayer != null) {
                musicPlayer.seekTo((int) (musicStartSec * 1000));
            }
        }

        @Override
        public void onPause() {
            if (playerView.getState() == VideoPlayer.VideoState.VIDEO_STATE_PLAYING && musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.pause();
                musicPlayer.seekTo((int) (musicStartSec * 1000));
            }
        }

        @Override
        public void onProgress(long position) {
            if (playerView != null) {
                playerView.seekTo(position);
            }
        }
    }

    /**
     * Forwards the crop rectangle to the player. Does nothing before attach or after release.
     */
    public void setClipRect(Rect rect) {
        if (playerView != null) {
            playerView.setCropRect(rect);
        }
    }

    /**
     * Sets the state directly, without the save checks that play, pause and startSaving apply.
     */
    public void setPlayerState(VideoPlayer.VideoState state) {
        if (playerView != null) {
            playerView.setState(state);
        }
    }

    /**
     * This and the following background, flip and filter setters only forward to the player and do
     * nothing when it is null.
     */
    public void setPatternBackground(int mainType, int subType) {
        if (playerView != null) {
            playerView.setPatternBackground(mainType, subType);
        }
    }

    public void setFileBackground(int sourceType, String path) {
        if (playerView != null) {
            playerView.setFileBackground(sourceType, path);
        }
    }

    public void setBlurBackground(int progress) {
        if (playerView != null) {
            playerView.setBlurBackground(progress);
        }
    }

    public void setColorBackground(int color) {
        if (playerView != null) {
            playerView.setColorBackground(color);
        }
    }

    public void setRotationDegrees(int degrees) {
        // The rotation is stored in editInfo. A relayout follows only when ratioType is 2, since
        // fitLayout's rotation swap lives in its mode 2 branch.
        if (container != null && playerView != null && editInfo != null) {
            editInfo.rotation = degrees;
            if (editInfo.ratioType == 2) {
                applyLayout(container.getWidth(), container.getHeight());
            }

            playerView.setVideoRotation(degrees);
        }
    }

    public void setBackgroundType(VideoBackground.BackgroundType type) {
        if (playerView != null) {
            playerView.setBackgroundType(type);
        }
    }

    public void flipHorizontal() {
        if (playerView != null) {
            playerView.flipHorizontal();
        }
    }

    public void flipVertical() {
        if (playerView != null) {
            playerView.flipVertical();
        }
    }

    public void applyFilter(IFilterInfo filterInfo) {
        if (playerView != null) {
            playerView.setFilter(filterInfo);
        }
    }

    public void applyFilterWithStrength(FilterEffectMapper.EffectType type, float strength) {
        if (playerView != null) {
            playerView.applyFilterEffect(type, strength);
        }
    }

    public void addItem(BaseItem item) {
        if (playerView != null && item != null) {
            // The item shows from the decoder's last frame time onward with no end, or from 0
            // without a decoder.
            playerView.setItemTimeRange(item, (encoderController != null) ? encoderController.getLastFrameTime() : 0, Long.MAX_VALUE);
        }
    }

    public void removeItem(BaseItem item) {
        if (playerView != null && item != null) {
            playerView.removeItem(item);
        }
    }

    public void updateItem(BaseItem item) {
        if (playerView != null) {
            playerView.setItem(item);
        }
    }

    public void setMusic(MusicData musicData, PreparedCallback callback) {
        // Null removes the music. prepareMusic then releases the old player without making a new
        // one. editInfo must be non-null here.
        if (musicData == null) {
            editInfo.music = null;
            musicPath = null;
        } else {
            editInfo.music = musicData;
            musicPath = musicData.path;
        }

        prepareMusic(this.editInfo, callback);
    }

    public void seekMusic(float seekSecond) {
        // Sets a new start offset and moves the music there, so 3.2 s becomes 3,200 ms, without
        // taking the current video position into account.
        musicStartSec = seekSecond;

        if (musicPlayer != null) {
            musicPlayer.seekTo((int) (seekSecond * 1000));
        }
    }

    public boolean shouldMuteAudio() {
        // Audio is muted in the mix when there is no decoder, the clip is muted, or the source
        // has no audio track.
        return encoderController == null || encoderController.isSilent() || hasNoAudioTrack();
    }

    public boolean hasNoAudioTrack() {
        // True when there is no decoder as well as when the source has no audio track.
        return encoderController == null || !encoderController.hasAudioTrack();
    }

    public void setMuted(boolean muted) {
        // Only reaches the decoder. editInfo.muted is not updated, so a controller rebuilt later
        // in createEncoderConfig takes its muted flag from editInfo again.
        if (encoderController != null) {
            encoderController.setMuted(muted);
        }
    }

}
