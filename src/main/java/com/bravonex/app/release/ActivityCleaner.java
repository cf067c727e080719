package com.bravonex.app.release;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravonex.app.video.VideoProgressListener;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.videolib.model.MvType;

import java.io.File;

/**
 * The editor of the photo video (slideshow / MV, AppConfig.mode 6): the photos play one after
 * another, clipDuration ms each, with the chosen transition (mvType), video filter and blur kept in
 * ImageContainer where the save reads them. Playback is a clock on the main thread that reports
 * the position to the progress listener (the timeline panel); the frames themselves are drawn by
 * the video renderer.
 */
public class ActivityCleaner extends BackgroundEditor {
    /** Default time a photo stays on screen, ms. */
    static final int DEFAULT_CLIP_DURATION = 2000;
    private static final int TICK_MS = 40;

    /** The photos in play order: the timeline's segments (clips), its thumbnails and the template's images. */
    public EditImage[] clips = new EditImage[0];
    public EditImage[] timelineItems = clips;
    public EditImage[] imageItems = clips;
    public int clipDuration = DEFAULT_CLIP_DURATION;
    public MvType mvType = MvType.OFF;

    private final Handler clock = new Handler(Looper.getMainLooper());
    private VideoProgressListener progressListener;
    private boolean playing;
    private boolean templateDirty;
    private int position;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            position += (int) (now - lastTick);
            lastTick = now;
            if (position >= getDuration()) {
                position = getDuration();
                setPlayState(false, true);
            } else {
                clock.postDelayed(this, TICK_MS);
            }
            notifyProgress();
        }
    };

    public ActivityCleaner(Activity activity, EditImage[] photos) {
        super(activity);
        this.items = photos;
        clips = photos != null ? photos : new EditImage[0];
        timelineItems = clips;
        imageItems = clips;
        mvType = ImageContainer.getInstance().getCurrentPhotoMVType();
        int interval = ImageContainer.getInstance().getVideoTimeFrameInterval();
        if (interval > 0) clipDuration = interval;
    }

    /** The editor's photos changed (Add photo): they play, show in the timeline and save in their new order. */
    public void setPhotos(EditImage[] photos) {
        items = clips = timelineItems = imageItems = photos;
    }

    /** Deletes the temporary renders left in the activity's temp folder (PathUtil.getTempDir). */
    public static void cleanup(Activity activity) {
        File[] files = new File(PathUtil.getTempDir(activity)).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) f.delete();
            }
        }
    }

    /** The background changed: earlier renders are stale, and the preview restarts from the current photo. */
    public void cleanActivity() {
        cleanup(activity);
        if (clipDuration > 0) seekToItem(position / clipDuration);
    }

    public int getDuration() {
        return clips.length * clipDuration;
    }

    public void setProgressListener(VideoProgressListener listener) {
        progressListener = listener;
    }

    public void setPlayState(boolean play, boolean notify) {
        clock.removeCallbacks(tick);
        playing = play;
        if (play) {
            if (position >= getDuration()) position = 0;
            lastTick = System.currentTimeMillis();
            clock.postDelayed(tick, TICK_MS);
        }
        if (notify && progressListener != null) {
            progressListener.onPlayStateChanged(play, false);
        }
    }

    public void pause() {
        setPlayState(false, false);
    }

    /** Pauses; notify tells the listener, restart moves back to the first photo. */
    public void pausePlayback(boolean restart, boolean notify) {
        setPlayState(false, notify);
        if (restart) seekTo(0);
    }

    /** Stops the preview and moves back to the start. */
    public void stopPreview(boolean play, boolean notify) {
        setPlayState(false, notify);
        seekTo(0);
        if (play) setPlayState(true, notify);
    }

    public void seekTo(int ms) {
        position = Math.max(0, Math.min(ms, getDuration()));
        notifyProgress();
    }

    public void seekToItem(int index) {
        seekTo(index * clipDuration);
    }

    public void setClipDuration(int ms) {
        int index = clipDuration > 0 ? position / clipDuration : 0;
        clipDuration = ms;
        ImageContainer.getInstance().setVideoTimeFrameInterval(ms);
        seekToItem(index);
    }

    /** The transition between photos; restart plays the video again from the start to show it. */
    public void setTransitionType(MvType type, boolean restart) {
        mvType = type;
        ImageContainer.getInstance().setPhotoMVType(type);
        if (restart) {
            seekTo(0);
            setPlayState(true, true);
        }
    }

    public void applyMvType(MvType type, boolean restart) {
        setTransitionType(type, restart);
    }

    public void setTemplateDirty(boolean dirty) {
        templateDirty = dirty;
    }

    public void applyVideoFilter(FilterGroupInfo group, IFilterInfo info, int alphaProgress) {
        ImageContainer.getInstance().setVideoGroupInfo(group);
        ImageContainer.getInstance().setVideoFilterInfo(info);
        setVideoFilterAlpha(alphaProgress);
    }

    public void setVideoFilterAlpha(int alphaProgress) {
        ImageContainer.getInstance().setVideoAlphProgree(alphaProgress);
        notifyProgress();
    }

    /** Blurred photo background of the given size; apply false only stores the size (the slider still moving). */
    public void applyVideoBlur(int size, boolean apply) {
        ImageContainer.getInstance().setVideoBlurSize(size);
        if (apply) {
            ImageContainer.getInstance().setVideoBGBlur(true);
            cleanActivity();
        }
    }

    private void notifyProgress() {
        if (progressListener != null) {
            progressListener.onProgressChanged(position, getDuration());
        }
    }

    @Override
    public void onModeChanged(int mode, boolean enabled) {
        if (!enabled) pause();
    }

    @Override
    public void attachListeners(RelativeLayout layout, View.OnTouchListener touchListener, View.OnClickListener clickListener) {
        rootLayout = layout;
        layout.setOnTouchListener(touchListener);
        layout.setOnClickListener(clickListener);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    @Override
    public void onGridModeChanged(int gridMode) {
        ImageContainer.getInstance().setGridMode(gridMode);
        notifyProgress();
    }

    @Override
    public void onItemSelected(int position, int extra) {
        seekToItem(position);
    }

    @Override
    public void onRefresh() {
        notifyProgress();
    }

    @Override
    public void onLayoutReady() {
        seekTo(0);
        setPlayState(true, true);
    }

    @Override
    public void onReleaseResources() {
        setPlayState(false, false);
        progressListener = null;
    }
}
