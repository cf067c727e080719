/*
 * Stores progress rather than a position, so a new screen width moves the marker to the same
 * fraction of the way along. setProgress and getProgressAt convert between the two using the track
 * length.
 */
package com.bravonex.app.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The timeline's playhead: progress 0..1024 places it across the visible width (screenWidth, less
 * its own width); getOffset is half its width, the point of the marker.
 */
public class ScrollImageViewEx extends AppCompatImageView {
    public static final int MAX_PROGRESS = 1024;
    private int screenWidth;
    private int progress;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public ScrollImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
        setProgress(progress, false);
    }

    public int getOffset() {
        return getWidth() / 2;
    }

    private int track() {
        // The distance the view's left edge can travel; 0 when the view is as wide as the screen
        // or wider.
        return Math.max(screenWidth - getWidth(), 0);
    }

    public void setProgress(int value, boolean animate) {
        // Values are clamped to 0..1024; with screenWidth 1080 and width 40 the track is 1040, so
        // progress 512 puts x at 520.
        progress = Math.max(0, Math.min(MAX_PROGRESS, value));
        float x = (float) track() * progress / MAX_PROGRESS;
        if (animate) {
            ObjectAnimator.ofFloat(this, "x", getX(), x).setDuration(100).start();
        } else {
            setX(x);
        }
    }

    /** The progress for a marker moved to distance pixels from the left. */
    public int getProgressAt(float distance) {
        int t = track();
        // The inverse of setProgress: 520 pixels on a 1040 track give 512; with no track it
        // answers 0.
        return t == 0 ? 0 : Math.min(MAX_PROGRESS, (int) (distance * MAX_PROGRESS / t));
    }

    public void setGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The previous listener is removed first so that at most one is registered; passing null
        // just removes it.
        if (layoutListener != null) getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = listener;
        if (listener != null) getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }
}
