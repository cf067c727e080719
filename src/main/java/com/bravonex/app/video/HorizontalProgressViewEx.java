/*
 * Lets the user drag the attached ScrollImageViewEx sideways inside this layout and reports each
 * new x to the seek listener. A drag starts with a touch-down on that view's hit rectangle, moves
 * the view on each move event, and ends with a lift inside the rectangle. The dragging flag links
 * the three events.
 */
package com.bravonex.app.video;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.bravonex.app.release.FragmentVideoTimeline;

public class HorizontalProgressViewEx extends LinearLayout {

    private ScrollImageViewEx scrollView = null;
    private FragmentVideoTimeline.OnSeekListener seekListener = null;
    private boolean dragging = false;
    private boolean armed = false;

    public HorizontalProgressViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalProgressViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrrollImageViewEx(ScrollImageViewEx view) {
        scrollView = view;
    }

    public void setOnTimelineSeekListener(FragmentVideoTimeline.OnSeekListener listener) {
        seekListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (scrollView == null) {
                    return false;
                }
                Rect scrollRect = new Rect();
                scrollView.getHitRect(scrollRect);
                // The hit test shifts the touch left by half the view's offset; with offset 40, a
                // touch at x 200 is tested at 180.
                float touchedX = event.getX() - scrollView.getOffset() / 2;
                float touchedY = event.getY();
                boolean rectContainsTouch = scrollRect.contains((int)touchedX, (int)touchedY);
                if (rectContainsTouch) {
                    dragging = true;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    return false;
                }
                if (scrollView == null) {
                    return false;
                }
                int screenWidth = scrollView.getScreenWidth();
                int offset;
                float newX;
                // A width of 0 disables this bound; moves past a known width are consumed without
                // moving the view.
                if (screenWidth != 0 && event.getX() > screenWidth) {
                    return true;
                }

                offset = scrollView.getOffset();
                // Subtracting the offset places the view relative to the finger: offset 40 and a
                // finger at 250 set x to 210.
                newX = event.getX() - offset;
                float originalX;
                // Below API 11 the previous position comes from the LinearLayout left margin,
                // otherwise from getX.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    originalX = ((LayoutParams) scrollView.getLayoutParams()).leftMargin;
                    scrollView.setX(newX);
                } else {
                    originalX = scrollView.getX();
                    scrollView.setX(newX);
                }

                if (seekListener != null) {
                    // A seek is reported only when the position actually changed.
                    if (newX != originalX) {
                        seekListener.onSeek(newX);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!dragging) {
                    return false;
                }
                if (scrollView == null) {
                    return false;
                }
                Rect scrollRect = new Rect();
                scrollView.getHitRect(scrollRect);
                // Unlike the down test, no offset shift is applied here; a lift outside the
                // rectangle returns false and leaves dragging true.
                float touchedX = event.getX();
                float touchedY = event.getY();
                boolean rectContainsTouch = scrollRect.contains((int)touchedX, (int)touchedY);
                if (rectContainsTouch) {
                    dragging = false;
                    return true;
                }
                return false;
            }
        }
        // Other actions, such as cancel, go to the LinearLayout handling.
        return super.onTouchEvent(event);
    }
}
