/*
 * Draws a stroked ring inside the padding: with circle type 1, first a full background ring, then
 * a progress arc from the top, clockwise, covering progress percent of the circle. Both are
 * painted with sweep gradients between two colours, and the progress colours can have their alphas
 * replaced. Every setter stores its value and invalidates, so all the work happens in onDraw.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise from the top with progress (0..100), in a colour gradient; circle type 1 also draws the empty ring behind it. */
public class CommonCircleProgressBarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * progress stays within 0..100 through setProgress. The two widths are stroke widths in
     * pixels, and the thicker one sets the inset of the ring.
     */
    private float progress, barWidth = 8f, backgroundBarWidth = 8f;
    private int startColor = Color.WHITE, endColor = Color.WHITE, bgStartColor = 0x33FFFFFF, bgEndColor = 0x33FFFFFF;
    /**
     * An alpha of -1 keeps the colour's own alpha. Only circle type 1 draws the background ring;
     * any other value draws the arc alone.
     */
    private int startAlpha = -1, endAlpha = -1, circleType = 1;

    public CommonCircleProgressBarView(Context context) { super(context); }

    public CommonCircleProgressBarView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Out-of-range values are clamped, so 150 is stored as 100 and -5 as 0.
     */
    public void setProgress(float progress) { this.progress = Math.max(0f, Math.min(100f, progress)); invalidate(); }

    public float getProgress() { return progress; }

    public void setProgressColors(int start, int end) { startColor = start; endColor = end; invalidate(); }

    /** Alphas (0..255) for the two ends of the progress gradient; -1 keeps the colour's own alpha. */
    public void setProgressAlpha(int start, int end) { startAlpha = start; endAlpha = end; invalidate(); }

    public void setBackgroundColors(int start, int end) { bgStartColor = start; bgEndColor = end; invalidate(); }

    public void setProgressBarWidth(float width) { barWidth = width; invalidate(); }

    public void setBackgroundProgressBarWidth(float width) { backgroundBarWidth = width; invalidate(); }

    public void setDrawCircle(int circleType) { this.circleType = circleType; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the rect edge, so the rect moves in by half the thicker stroke to
        // keep both rings inside the padding: widths 8 and 12 give an inset of 6.
        float inset = Math.max(barWidth, backgroundBarWidth) / 2f;
        rect.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // A view too small to hold the inset ring draws nothing.
        if (rect.width() <= 0 || rect.height() <= 0) return;
        float cx = rect.centerX(), cy = rect.centerY();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (circleType == 1) {
            paint.setStrokeWidth(backgroundBarWidth);
            // The background ring is not rotated, so its gradient begins at the 3 o'clock
            // position.
            paint.setShader(new SweepGradient(cx, cy, bgStartColor, bgEndColor));
            canvas.drawArc(rect, 0f, 360f, false, paint);
        }
        paint.setStrokeWidth(barWidth);
        paint.setShader(new SweepGradient(cx, cy, withAlpha(startColor, startAlpha), withAlpha(endColor, endAlpha)));
        canvas.save();
        // Turning the canvas back by 90 degrees moves both the arc start and the gradient start to
        // 12 o'clock, so the start colour sits where the progress begins.
        canvas.rotate(-90f, cx, cy);
        // Progress 25 sweeps 90 degrees, and progress 100 closes the ring.
        canvas.drawArc(rect, 0f, 360f * progress / 100f, false, paint);
        canvas.restore();
        paint.setShader(null);
    }

    private static int withAlpha(int color, int alpha) {
        // The colour's alpha byte is replaced, and any value over 255 is capped: 0xFF112233 with
        // alpha 128 becomes 0x80112233.
        return alpha < 0 ? color : (color & 0x00FFFFFF) | (Math.min(255, alpha) << 24);
    }
}
