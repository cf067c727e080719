/*
 * Plays one video path through a MediaPlayer that renders into this TextureView's surface,
 * starting muted and looping. A player is created only once both a path and a surface exist:
 * setVideoPath, play and onSurfaceTextureAvailable each call open when they can. playWhenReady
 * records whether to start once asynchronous preparation ends. release discards the player when
 * the path changes, on stop, or when the surface goes away, so a later play or surface builds a
 * fresh one. Video size callbacks rescale the picture to the view with a transform matrix.
 */
package com.bravonex.cloudlib.sns.videolist.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/** A muted-by-default video player drawn into a TextureView, for previews in lists and pagers. */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    public enum ScaleType { FIT_CENTER, CENTER_CROP }

    public interface MediaPlayerCallback {
        void onPrepared(MediaPlayer mp);

        void onBufferingUpdate(MediaPlayer mp, int percent);

        void onVideoSizeChanged(MediaPlayer mp, int width, int height);

        void onCompletion(MediaPlayer mp);

        boolean onInfo(MediaPlayer mp, int what, int extra);

        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private MediaPlayer player;
    private Surface surface;
    private String path;
    private MediaPlayerCallback callback;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * True only between the prepared callback and the next release. Player calls that need a
     * prepared player are guarded by it.
     */
    private boolean prepared;
    /**
     * Kept across player rebuilds, so a play before the surface exists, or before preparation
     * ends, still starts playback later.
     */
    private boolean playWhenReady;
    private boolean muted = true;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setMediaPlayerCallback(MediaPlayerCallback callback) {
        this.callback = callback;
    }

    public void setVideoPath(String path) {
        this.path = path;
        // The old player is dropped even when there is no surface, so the previous video can never
        // keep playing under a new path.
        release();
        if (surface != null) open();
    }

    public void play() {
        playWhenReady = true;
        // With no surface yet, only the wish to play is stored and onSurfaceTextureAvailable opens
        // the player later. While a player is still preparing, nothing starts here; the prepared
        // listener starts it.
        if (player == null && surface != null) open();
        else if (prepared && !player.isPlaying()) player.start();
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    public void resume() {
        play();
    }

    public void stop() {
        playWhenReady = false;
        release();
    }

    /** Whether a playing video would need pausing. */
    public boolean shouldPause() {
        // prepared is tested first, so a released or still-preparing player, possibly null, gives
        // false without being touched.
        return prepared && player.isPlaying();
    }

    public boolean isMuted() {
        return muted;
    }

    public void unMute() {
        muted = false;
        // When no player exists yet, open applies the volume from muted as it creates one.
        if (player != null) player.setVolume(1f, 1f);
    }

    private void open() {
        if (path == null) return;
        player = new MediaPlayer();
        player.setSurface(surface);
        player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (callback != null) callback.onPrepared(mp);
            if (playWhenReady) mp.start();
        });
        player.setOnVideoSizeChangedListener((mp, w, h) -> {
            scaleVideo(w, h);
            if (callback != null) callback.onVideoSizeChanged(mp, w, h);
        });
        player.setOnBufferingUpdateListener((mp, p) -> {
            if (callback != null) callback.onBufferingUpdate(mp, p);
        });
        player.setOnCompletionListener(mp -> {
            if (callback != null) callback.onCompletion(mp);
        });
        player.setOnInfoListener((mp, what, extra) -> callback != null && callback.onInfo(mp, what, extra));
        player.setOnErrorListener((mp, what, extra) -> callback != null && callback.onError(mp, what, extra));
        try {
            player.setDataSource(path);
            player.setLooping(true);
            player.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource or prepare leaves no player behind, so a later play with a
            // surface tries open again.
            release();
        }
    }

    private void scaleVideo(int videoWidth, int videoHeight) {
        // Zero sizes occur before layout or before the video reports its size; the transform is
        // left unchanged then.
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) return;
        float sx = (float) getWidth() / videoWidth;
        float sy = (float) getHeight() / videoHeight;
        float s = scaleType == ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
        Matrix m = new Matrix();
        // The TextureView stretches each frame over the whole view, so each axis is scaled by
        // video size times s over view size, around the centre. For a 1080x1920 view and a
        // 1920x1080 video, sx is 0.5625 and sy about 1.78. FIT_CENTER takes 0.5625, giving factors
        // 1.0 and about 0.32: a 1080x608 picture with bars. CENTER_CROP takes 1.78, giving about
        // 3.16 and 1.0: the height is filled and the sides are cropped.
        m.setScale(videoWidth * s / getWidth(), videoHeight * s / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(m);
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        // A path set before the surface existed is opened here even without play, so preparation
        // starts early and playWhenReady alone decides whether it starts.
        if (playWhenReady || path != null) open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is released before the Surface it draws into. Returning true lets the
        // TextureView free the SurfaceTexture.
        release();
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
