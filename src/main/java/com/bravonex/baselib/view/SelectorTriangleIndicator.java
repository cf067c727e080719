/*
 * Draws a filled, anti-aliased triangle across the view's bounds and animates a half-turn between
 * two states. The rotation field doubles as a state flag. rotateUp and rotateDown each start the
 * animation only when the flag shows the view is not already in that state, and animateRotation
 * flips the flag.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

public class SelectorTriangleIndicator extends View {

    /**
     * Starts at 180 and toggles between 180 and -180. When it is positive, the next rotateUp
     * animates the view to 180 degrees. When it is negative, the next rotateDown animates it back
     * to 0.
     */
    private int rotation;
    private Paint paint;
    private Path path;
    private int width;
    private int height;

    public SelectorTriangleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SelectorTriangleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        rotation = 180;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        path = new Path();
    }

    public void rotateUp() {
        if (rotation > 0) {
            animateRotation();
        }
    }

    public void rotateDown() {
        if (rotation < 0) {
            animateRotation();
        }
    }

    private void animateRotation() {
        ViewCompat.animate(this).rotation(rotation>0?rotation:0).setDuration(300).start();
        rotation = -rotation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        // Only the width mode is checked. Under UNSPECIFIED the previous size is kept, which is 0
        // by 0 before any bounded measure.
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // The base runs along the top edge and the apex sits at bottom centre, so unrotated the
        // triangle points down; 20 by 10 gives (0,0), (20,0), (10,10).
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width / 2, height);
        path.close();
        canvas.drawPath(path, paint);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }
}
