/*
 * A ScrollView that never shows overscroll effects, does not scroll itself to bring a focused
 * child into view, and can have touch scrolling switched off with setScrollable.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class FixAutoScrollView extends ScrollView {
    private boolean scrollable = true;

    public FixAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixAutoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        //始终禁用回弹效果
        super.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    // 不自动滚动到获得焦点的子视图
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // A zero delta means focus changes and child rectangle requests move the scroll position
        // by nothing.
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While scrolling is off, touch events go unconsumed by this view.
        if (!scrollable) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
