/*
 * Restricts a ViewPager's paging by drag direction. Both touch hooks ask isSwipeAllowed first and
 * pass the event to ViewPager only when it returns true. That check compares each move event with
 * the x position saved at the last down event. The allowed direction starts as ALL and can be
 * changed at any time through setAllowedSwipeDirection.
 */
package com.bravonex.app.videoedit.backgroud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

//可以应对多个方向滑动的控件
public class BgViewPager extends ViewPager {
    private SwipeDirection allowedDirection = SwipeDirection.ALL;
    /**
     * Set only on ACTION_DOWN, so every move delta is measured from where the touch began, not
     * from the previous move.
     */
    private float lastTouchX;

    public enum SwipeDirection {
        NONE,
        LEFT,
        RIGHT,
        ALL;
    }

    public BgViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.allowedDirection = SwipeDirection.ALL;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.isSwipeAllowed(event)) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isSwipeAllowed(event))
            return super.onInterceptTouchEvent(event);
        return false;
    }

    /**
     * NONE blocks every event and ALL passes every event; LEFT and RIGHT block only move events
     * whose x delta has the matching sign. For example, with RIGHT, a down at x=100 then a move to
     * 140 gives +40 and is blocked, while a move to 60 gives -40 and passes.
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        float x2;
        //允许全方向
        if (this.allowedDirection == SwipeDirection.ALL) {
            return true;
        } else if (this.allowedDirection == SwipeDirection.NONE) {
            return false;
        } else {
            //如果事件是down事件
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                this.lastTouchX = event.getX();
            else {
                //如果move
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    try {
                        float x1 = event.getX() - this.lastTouchX;
                        //像右移动
                        if (x1 > 0 && allowedDirection == SwipeDirection.RIGHT) {
                            return false;
                        } else {
                            //向左移动
                            x2 = event.getX() - this.lastTouchX;
                            if (x2 < 0 && allowedDirection == SwipeDirection.LEFT) {

                                return false;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Down events, other actions and moves in the permitted direction all fall through to
            // here and are let through.
            return true;
        }
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.allowedDirection = direction;
    }
}
