/*
 * Draws up to segmentCount bitmaps side by side on a track inset by padding on both sides. It
 * darkens the track outside the selected range, frames the range, and then shows either two handle
 * bars or, when the handles are hidden and the listener reports playing, a line at the played
 * fraction of the range. Touches count only while a listener is set and the handles are visible. A
 * press near a handle picks it, each move snaps the picked end to a segment boundary and reports
 * the new range, and release or cancel ends tracking. Percentages become pixels through toX.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A trim range over a strip of video segments: two handles mark the low and high ends in percent
 * (0..100), moved in whole segments, with a play-progress line inside the range while playing.
 */
public class MaterialRangeSlider extends View {

    public interface OnRangeChangeListener {
        boolean isPlaying();
        void onTrackingStarted();
        void onRangeChanged(MaterialRangeSlider slider, int progressLow, int progressHigh, int thumbLeft, int thumbRight);
        void onTrackingStopped();
        /** Played fraction (0..1) of the selected range. */
        float getPlayProgress();
        int getStepMs();
        /** True while the low handle is the one being moved, false for the high handle. */
        void setRangeDragActive(boolean active);
        void onThumbsLaidOut(int thumbLeft, int thumbRight);
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Bitmap> thumbnails = new ArrayList<>();
    private OnRangeChangeListener listener;
    /**
     * Both ends are percentages of the track. The setters keep 0 ≤ low ≤ high ≤ 100, and dragging
     * also keeps the two ends one step apart.
     */
    private float progressLow = 0, progressHigh = 100;
    private int segmentCount = 1;
    private boolean rangeSlideVisible = true;
    /**
     * 0 while no handle is held, 1 for the low handle, 2 for the high one. It is set on a press
     * and cleared on release or cancel.
     */
    private int touched = 0;
    /**
     * The track inset on each side, 18 dp in pixels. It is also how far a press can be from a
     * handle and still pick it, and a third of it is the width of a handle bar.
     */
    private final int padding;

    public MaterialRangeSlider(Context context) {
        this(context, null);
    }

    public MaterialRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        padding = (int) (18 * density);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3 * density);
        maskPaint.setColor(0x99000000);
        progressPaint.setColor(0xFFFFC107);
        progressPaint.setStrokeWidth(2 * density);
    }

    public void setOnSeekBarChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    public void setProgressLow(float low) {
        // Low is clamped against the current high end, so a low above high is stored equal to
        // high; when moving both ends up, set the high end first.
        progressLow = Math.max(0, Math.min(low, progressHigh));
        invalidate();
    }

    public void setProgressHigh(float high) {
        progressHigh = Math.min(100, Math.max(high, progressLow));
        invalidate();
    }

    /** The strip is cut into segmentCount pieces; the handles move by whole pieces and keep at least one between them. */
    public void setupSegments(int segmentCount, boolean gridMode, boolean extendedLimit, int durationMs) {
        // A count below 1 becomes 1, which keeps the step of 100 / segmentCount finite. Old
        // thumbnails are dropped so the next addThumbnail fills the first cell.
        this.segmentCount = Math.max(1, segmentCount);
        thumbnails.clear();
        invalidate();
    }

    public int getThumbNum() {
        return segmentCount;
    }

    public void addThumbnail(String label, Bitmap bitmap) {
        // Bitmaps fill cells from left to right in the order they arrive; any beyond segmentCount
        // are ignored.
        if (bitmap != null && thumbnails.size() < segmentCount) {
            thumbnails.add(bitmap);
            invalidate();
        }
    }

    public void refreshPlayProgress() {
        invalidate();
    }

    /** Hidden handles take no touches; the progress line shows instead. */
    public void setRangeSlideVisible(boolean visible) {
        rangeSlideVisible = visible;
        invalidate();
    }

    private float trackWidth() {
        return getWidth() - padding * 2;
    }

    private int toX(float progress) {
        // On a 436 px view with 18 px padding the track is 400 px, so 25% maps to 18 + 100 = 118.
        return (int) (padding + trackWidth() * progress / 100f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Handle pixel positions depend on the width, so the listener gets them once the size is
        // known and again on every size change.
        if (listener != null) listener.onThumbsLaidOut(toX(progressLow), toX(progressHigh));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cells split the track equally, so cell i spans from padding + i·cell to padding +
        // (i+1)·cell, over the full height.
        float cell = trackWidth() / segmentCount;
        for (int i = 0; i < thumbnails.size(); i++) {
            canvas.drawBitmap(thumbnails.get(i), null, new RectF(padding + i * cell, 0, padding + (i + 1) * cell, getHeight()), null);
        }
        int left = toX(progressLow), right = toX(progressHigh);
        // The two masks cover the track outside the range; with the range at 0..100 both are
        // empty.
        canvas.drawRect(padding, 0, left, getHeight(), maskPaint);
        canvas.drawRect(right, 0, getWidth() - padding, getHeight(), maskPaint);
        framePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, 0, right, getHeight(), framePaint);
        if (rangeSlideVisible) {
            framePaint.setStyle(Paint.Style.FILL);
            // Each handle bar is a third of the padding wide and sits just outside the frame: left
            // of the low end, right of the high end.
            canvas.drawRect(left - padding / 3f, 0, left, getHeight(), framePaint);
            canvas.drawRect(right, 0, right + padding / 3f, getHeight(), framePaint);
        } else if (listener != null && listener.isPlaying()) {
            // The played fraction is clamped to 0..1 and laid over the range, so 0.5 with the
            // range at 100..300 px draws the line at 200 px.
            float x = left + (right - left) * Math.max(0f, Math.min(1f, listener.getPlayProgress()));
            canvas.drawLine(x, 0, x, getHeight(), progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || !rangeSlideVisible) return false;
        // One segment in percent: 4 segments give a step of 25.
        float step = 100f / segmentCount;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int left = toX(progressLow), right = toX(progressHigh);
                // The nearer handle within a padding's reach is taken; elsewhere the touch is not ours.
                if (Math.abs(event.getX() - left) <= padding && Math.abs(event.getX() - left) <= Math.abs(event.getX() - right)) touched = 1;
                else if (Math.abs(event.getX() - right) <= padding) touched = 2;
                else return false;
                // Tells the listener which handle moves before tracking starts: true for the low
                // handle.
                listener.setRangeDragActive(touched == 1);
                listener.onTrackingStarted();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touched == 0) return false;
                // Touch x becomes a percentage, rounded to the nearest whole step. With step 25 on
                // the 400 px track above, x 160 gives 35.5%, which rounds to 25%.
                float p = Math.round((event.getX() - padding) / trackWidth() * 100f / step) * step;
                // Each end stays within 0..100 and at least one step away from the other, so the
                // range never shrinks below one segment.
                if (touched == 1) progressLow = Math.max(0, Math.min(p, progressHigh - step));
                else progressHigh = Math.min(100, Math.max(p, progressLow + step));
                // The listener gets the percentages rounded to whole numbers and the handles'
                // pixel positions.
                listener.onRangeChanged(this, Math.round(progressLow), Math.round(progressHigh), toX(progressLow), toX(progressHigh));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched == 0) return false;
                touched = 0;
                listener.onTrackingStopped();
                return true;
        }
        return false;
    }
}
