/*
 * Shows adapter item views in a single horizontal row inside a scroll view and forwards item
 * clicks and user-driven scrolling. Touches and flings mark the scroll as user-driven, so
 * onScrollChanged passes the new x to the seek listener. scrollToPosition and item clicks clear
 * the mark so those moves stay silent. The layout listener fires after every layout pass.
 */
package com.bravonex.app.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bravonex.app.release.FragmentVideoTimeline;

public class HorizontalScrollViewEx extends HorizontalScrollView implements View.OnClickListener, AdapterContainer {

    private LinearLayout container = null;
    private BaseAdapter adapter = null;
    private AdapterView.OnItemClickListener itemClickListener = null;
    private FragmentVideoTimeline.OnGlobalLayoutListener layoutListener;
    private SparseArray<View> views = null;
    private boolean scrollingEnabled = true;
    private boolean clickable = true;
    private FragmentVideoTimeline.OnSeekListener seekListener = null;
    boolean userScrolling = false;

    public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContainer();
    }

    public HorizontalScrollViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContainer();
    }

    /**
     * The row is the scroll view's single child, which HorizontalScrollView requires, and every
     * item view is added to it.
     */
    private void setupContainer() {

        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(container, params);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if ( layoutListener != null) {
            layoutListener.onGlobalLayout();
        }
    }

    public void setGlobalLayoutListener(FragmentVideoTimeline.OnGlobalLayoutListener onGlobalLayoutListener) {
        layoutListener = onGlobalLayoutListener;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        rebuildViews();
    }

    public View getViewAt(int id) {
        if (views == null) {
            return null;
        }
        return views.get(id);
    }

    public LinearLayout getContainer() {return container;}

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void releaseViews() {

        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (views != null) {
            views.clear();
            views = null;
        }
    }

    /**
     * Needs container, so it cannot run after releaseViews, which sets container to null.
     */
    public void rebuildViews() {
        container.removeAllViews();
        if (views != null) {
            views.clear();
            views = null;
        }
        views = new SparseArray<>();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            // Each view is built fresh with no convert view and no parent; a null view is skipped
            // but its index stays unused, so keys in views can have gaps.
            View itemView = adapter.getView(index, null, null);
            if (itemView != null) {
                itemView.setOnClickListener(this);
                views.put(index, itemView);
                container.addView(itemView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (views == null) {
            return;
        }
        if (itemClickListener != null) {
            if (isClickable()) {
                userScrolling = false;
                // The position passed is the index within views, which equals the adapter index
                // only when no item view was null; with item 1 null, clicking item 2 reports 1.
                itemClickListener.onItemClick(null, v, views.indexOfValue(v), v.getId());
            }
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    /**
     * Stores its own flag without calling View.setClickable; the flag only gates item clicks in
     * onClick.
     */
    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    public void setOnTimelineSeekListener(FragmentVideoTimeline.OnSeekListener listener) {
        seekListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        userScrolling = true;
        boolean ret;
        // Every event marks user scrolling, but a lift clears it before the superclass handles the
        // event; a fling that the lift starts sets it again, so fling motion still reports seeks.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            userScrolling = false;
            ret = super.onTouchEvent(event);
        }
        else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    public void fling(int velocityY) {
        userScrolling = true;
        super.fling(velocityY);
    }

    public void scrollToPosition(int x, int y) {
        // Clearing the flag first keeps the onScrollChanged call made during scrollTo from
        // reporting a seek.
        userScrolling = false;
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        if (seekListener != null) {
            // Reports the new scroll x, for example 130 after moving from 100, and only when it
            // changed.
            if (userScrolling && l != oldl) {
                seekListener.onSeek(l);
            }
        }
    }
}
