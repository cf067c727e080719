/*
 * Draws a horizontal recording bar that fills over 30 seconds from start() and keeps redrawing
 * itself until full. Each onDraw paints the background, the filled part and a tick. It then
 * measures the elapsed time, reports it and updates progress for the next frame. Once progress
 * passes 1.0, it reports completion and stops requesting redraws.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.bravonex.imagelib.R;

public class CameraProgressBar extends View {
    private static final String TAG = CameraProgressBar.class.getSimpleName();

    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Until start() is called, the view draws nothing.
     */
    private boolean idle = true;
    private long startTime;
    private long elapsed = 0;
    private float progress;
    private RecordListener recordListener;

    /**
     * Black at about 30% opacity.
     */
    private final int backgroundColor = Color.parseColor(("#4D000000"));
    private final int progressColor = getResources().getColor(R.color.red_dot_warning);

    public CameraProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(Color.parseColor("#FFFFFF"));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (idle)
            return;

        int progressEndPoint;
        int w = CameraProgressBar.this.getWidth();
        int h = CameraProgressBar.this.getHeight();

        // background
        fillPaint.setColor(backgroundColor);
        progressEndPoint = 0;
        canvas.drawRect(progressEndPoint, progressEndPoint, w,
                h, fillPaint);

        // progress
        fillPaint.setColor(progressColor);
        progressEndPoint = w;
        // Uses the progress from the previous frame; the value is recomputed below, after drawing.
        canvas.drawRect(0, 0, (int) (this.progress * progressEndPoint),
                h, fillPaint);

        // tick mark at a tenth of the width
        float x = progressEndPoint / 10.0f;
        // With the 30-second limit, this tick falls at the 3-second point.
        canvas.drawLine(x, 0, x, h, strokePaint);

        // Elapsed time is measured from startTime on every frame, so progress follows the clock
        // rather than the frame count.
        this.elapsed = SystemClock.uptimeMillis() - this.startTime;
        if (recordListener != null) {
            recordListener.onRecordProgress(elapsed);
        }

        // recording is limited to 30 seconds
        this.progress = elapsed * 1.0f / 30000.0f;
        // At 15000ms, progress is 0.5 and another frame is requested; the loop ends only once the
        // value is above 1.0, and it is not clamped.
        if (Float.compare(this.progress, 1.0f) > 0) {
            if (recordListener != null) {
                recordListener.onRecordComplete();
            }
        } else {
            invalidate();
        }
    }

    /**
     * Starts filling the bar from now, as a recording starts.
     */
    public void start() {
        idle = false;
        progress = 0;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setOnRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public int getRecordLength() {
        // Converts progress back to whole seconds, truncating: progress 0.5 gives 15.
        return (int) (progress * 30000.0f / 1000.0f);
    }

    public interface RecordListener {
        void onRecordProgress(long elapsed);
        void onRecordComplete();
    }
}
