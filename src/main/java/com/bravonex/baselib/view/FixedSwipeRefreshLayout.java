/*
 * A SwipeRefreshLayout whose pull-to-refresh gesture can be blocked per touch event: before each
 * interception it asks an optional listener, and while that listener reports refresh disabled,
 * touches pass to the children.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnDragRefreshListener dragRefreshListener;

    public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 监听器返回 true 时不拦截触摸事件
        if (dragRefreshListener != null && dragRefreshListener.isRefreshDisabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnDragRefreshListener(OnDragRefreshListener listener) {
        dragRefreshListener = listener;
    }

    public interface OnDragRefreshListener{
        /**
         * Asked on every interception call, so its answer can change during a gesture.
         */
        boolean isRefreshDisabled();
    }
}
