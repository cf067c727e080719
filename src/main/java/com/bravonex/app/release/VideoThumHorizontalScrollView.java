/*
 * A thumbnail list that blocks touch scrolling when it holds no thumbnails or when its callback
 * claims the drag. In those cases touch events are consumed here and never reach HListView's own
 * handling; otherwise the list scrolls as usual.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravonex.baselib.hlistview.HListView;

/** The horizontal strip of video thumbnails under a clip; a callback may take over horizontal drags. */
public class VideoThumHorizontalScrollView extends HListView {

    public interface ThumbScrollCallback {
        /** True when the callback handles the drag itself, so the strip does not scroll. */
        default boolean onHSChange() {
            return false;
        }
    }

    private ThumbScrollCallback hsChangeListener;
    /**
     * Set through setThumnailNum; while it is zero or negative, every touch is swallowed and the
     * strip cannot scroll.
     */
    private int thumbnailNum;

    public VideoThumHorizontalScrollView(Context context) {
        super(context);
    }

    public VideoThumHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoThumHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setThumnailNum(int num) {
        thumbnailNum = num;
    }

    public void setOnHSChangeListener(ThumbScrollCallback listener) {
        hsChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the event. The callback is asked on every touch event, and
        // without a listener only the thumbnail count decides.
        if (thumbnailNum <= 0 || (hsChangeListener != null && hsChangeListener.onHSChange())) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
