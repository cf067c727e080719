/*
 * RecyclerView that reports each touch event it receives to an optional TouchListener before its
 * normal handling.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ImageSelectorRecycleView extends RecyclerView {

    private TouchListener touchListener;

    public ImageSelectorRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSelectorRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        // The listener only observes: it runs first, and the return value still comes from the
        // base class.
        if (touchListener != null) {
            touchListener.onTouch(motion);
        }
        return super.onTouchEvent(motion);
    }

    /**
     * Passing null stops the reports.
     */
    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener {
        void onTouch(MotionEvent e);
    }
}
