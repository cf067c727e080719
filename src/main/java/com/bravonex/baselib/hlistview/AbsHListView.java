/*
 * Lays out adapter items side by side from a scroll position held as the first visible position
 * plus the pixel offset of its left edge. Every layout recycles all children into per-view-type
 * scrap lists and rebuilds the row from the adapter, so scrolling only changes that offset and
 * lays out again. Drags, flings and smooth scrolls all move through scrollListBy; flings and
 * smooth scrolls run on an OverScroller whose steps computeScroll turns into deltas. The scroll
 * listener hears state changes and, after every layout, the visible range.
 */
package com.bravonex.baselib.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/** A horizontally scrolling list: children are laid out left to right, recycled, dragged and flung. */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Carries the child's adapter view type so recycle can return it to the matching scrap list.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private ListAdapter adapter;
    /**
     * onChanged keeps the current position and lays out again; onInvalidated also returns to the
     * first item.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutItems();
        }

        @Override
        public void onInvalidated() {
            mFirstPosition = 0;
            firstLeft = 0;
            layoutItems();
        }
    };
    /**
     * Reusable views keyed by adapter view type; obtainView takes the most recently added one as
     * convertView.
     */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<>();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private VelocityTracker velocityTracker;
    private OnScrollListener onScrollListener;
    private Drawable selector;
    /**
     * Left edge of the item at mFirstPosition, relative to the left padding; a layout that places
     * items leaves it at zero or below.
     */
    private int firstLeft;
    private float downX;
    private float lastX;
    private boolean dragging;
    /**
     * Scroller x already applied, so computeScroll passes on only each frame's step; reset to 0
     * because every scroll starts at scroller x 0.
     */
    private int lastFlingX;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        maxFling = config.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // The old adapter must stop calling the observer, or its changes would lay this list out
        // again.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        // Pooled views belong to the old adapter's view types, so they are dropped rather than
        // reused; the current children below are dropped unrecycled for the same reason.
        scrap.clear();
        mFirstPosition = 0;
        firstLeft = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        // A new listener hears the current range at once.
        reportScroll();
    }

    public void setSelector(Drawable drawable) {
        selector = drawable;
    }

    public void setSelector(int resId) {
        setSelector(getContext().getResources().getDrawable(resId, getContext().getTheme()));
    }

    public Drawable getSelector() {
        return selector;
    }

    @Override
    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }

    /** Puts the item at position first, its left edge x pixels right of the list's padding. */
    public void setSelectionFromLeft(int position, int x) {
        // Stopping a fling keeps the next frame from moving the list off the new position.
        scroller.forceFinished(true);
        // Only negatives are clamped here; layoutItems caps a too-large position at the last item,
        // and a positive x makes it pull earlier items into the gap.
        mFirstPosition = Math.max(0, position);
        firstLeft = x;
        layoutItems();
    }

    /** Scrolls until the item at position is fully shown. */
    public void smoothScrollToPosition(int position) {
        int count = getCount();
        if (count == 0 || getChildCount() == 0) {
            return;
        }
        position = Math.max(0, Math.min(count - 1, position));
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int distance;
        int index = position - mFirstPosition;
        if (index >= 0 && index < getChildCount()) {
            View child = getChildAt(index);
            // Negative when the left edge is clipped, positive by the overhang past the right
            // edge, 0 when fully shown; e.g. inner span 0..300 and a child at 280..340 give 40.
            distance = child.getLeft() < start ? child.getLeft() - start : Math.max(0, child.getRight() - end);
        } else {
            // Off screen, the distance is estimated from the mean width of the shown children;
            // e.g. three children spanning -20..280 average 100, so a target two before the first
            // gives -2*100 - 20 = -220.
            int average = (getChildAt(getChildCount() - 1).getRight() - getChildAt(0).getLeft()) / getChildCount();
            distance = index < 0 ? index * average + getChildAt(0).getLeft() - start
                    : (index - getChildCount() + 1) * average + Math.max(0, getChildAt(getChildCount() - 1).getRight() - end);
        }
        if (distance != 0) {
            // The FLING state lets computeScroll report IDLE when the 300 ms animation ends.
            lastFlingX = 0;
            scroller.startScroll(0, 0, distance, 0, 300);
            setScrollState(OnScrollListener.SCROLL_STATE_FLING);
            postInvalidateOnAnimation();
        }
    }

    /** Moves the content left by dx pixels (right for a negative dx); false when it is already at that end. */
    public boolean scrollListBy(int dx) {
        if (getChildCount() == 0 || dx == 0) {
            return false;
        }
        int oldFirst = mFirstPosition;
        int oldLeft = getChildAt(0).getLeft();
        // The offset comes from the first child's real left edge, e.g. padding 10, left 10 and dx
        // 30 give firstLeft -30; layoutItems then clamps it at either end.
        firstLeft = oldLeft - getPaddingLeft() - dx;
        layoutItems();
        // An end shows as the relayout leaving both the first position and its left edge
        // unchanged; computeScroll stops a fling on this false.
        return getChildCount() > 0 && (mFirstPosition != oldFirst || getChildAt(0).getLeft() != oldLeft);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact height, the first item's height plus padding decides it; e.g. a 48 px
        // item with 4 px padding on each side wants 56, capped to the AT_MOST limit or taken as is
        // when UNSPECIFIED.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getCount() > 0) {
            View child = obtainView(0);
            measureChild(child, MeasureSpec.UNSPECIFIED);
            int wanted = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // The probed view goes to scrap so the next layout can reuse it.
            recycle(child);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    /**
     * Rebuilds the visible row from mFirstPosition and firstLeft: walks back to fill a gap on the
     * left, skips items scrolled past the left padding, and shifts right to close a gap after the
     * last item.
     */
    private void layoutItems() {
        // All children go to scrap first, so the rebuild gets them back from obtainView as
        // convertViews.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycle(getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = getCount();
        // With no items, or before the list has a width, it stays empty but still redraws and
        // reports.
        if (count == 0 || getWidth() == 0) {
            invalidate();
            reportScroll();
            return;
        }
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        // An adapter that shrank can leave the first position past its end.
        mFirstPosition = Math.min(mFirstPosition, count - 1);
        int left = start + firstLeft;
        // A positive offset leaves space before the first item, so earlier items are measured and
        // pulled in; e.g. offset 50 with 100 px items moves from position 3 to 2, with left at
        // -50.
        while (left > start && mFirstPosition > 0) {
            mFirstPosition--;
            left -= measuredWidthOf(mFirstPosition);
        }
        // At position 0 no gap may stay on the left, so the row is pinned to the padding.
        left = Math.min(left, start);
        int pos = mFirstPosition;
        int x = left;
        while (pos < count && x < end) {
            View child = obtainView(pos);
            measureChild(child, MeasureSpec.EXACTLY);
            // Items ending at or before the left padding are not added, and the first position
            // advances past them; the last item is always kept. E.g. left -250 with 100 px items
            // skips 0 and 1 and starts item 2 at -50.
            if (x + child.getMeasuredWidth() <= start && pos < count - 1) {
                recycle(child);
                x += child.getMeasuredWidth();
                mFirstPosition = ++pos;
                left = x;
                continue;
            }
            // Adding without requesting layout keeps this from triggering another pass back into
            // this method.
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            pos++;
        }
        firstLeft = left - start;
        // Reaching the last item with space after it while content lies off to the left shifts the
        // row right by the gap and lays out again; e.g. a last item ending at 260 with end 300
        // adds 40. The rerun either fills the gap or reaches position 0 pinned to the padding,
        // where this test fails.
        if (pos == count && x < end && (mFirstPosition > 0 || left < start)) {
            firstLeft += end - x;
            layoutItems();
            return;
        }
        invalidate();
        reportScroll();
    }

    /**
     * Builds and recycles the item; the width stays readable on the recycled view, which waits in
     * scrap for the next obtainView.
     */
    private int measuredWidthOf(int position) {
        View child = obtainView(position);
        measureChild(child, MeasureSpec.EXACTLY);
        recycle(child);
        return child.getMeasuredWidth();
    }

    private View obtainView(int position) {
        // Called only when getCount() is positive, which implies an adapter.
        int type = adapter.getItemViewType(position);
        // Negative view types have no pool and always get a null convertView.
        ArrayList<View> views = type >= 0 ? scrap.get(type) : null;
        View convert = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
        View child = adapter.getView(position, convert, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Missing params get the same defaults as generateDefaultLayoutParams and foreign ones are
        // copied, so recycle's cast holds for every view from here.
        LayoutParams lp = params == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                : params instanceof LayoutParams ? (LayoutParams) params : new LayoutParams(params);
        lp.viewType = type;
        child.setLayoutParams(lp);
        return child;
    }

    private void recycle(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Negative-type views are left out of reuse.
        if (lp.viewType < 0) {
            return;
        }
        ArrayList<View> views = scrap.get(lp.viewType);
        if (views == null) {
            views = new ArrayList<>();
            scrap.put(lp.viewType, views);
        }
        views.add(child);
    }

    private void measureChild(View child, int heightMode) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int available = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        // A fixed height is used as is; WRAP_CONTENT, the onMeasure probe or an unknown height
        // give at most the inner height (UNSPECIFIED when that is 0); MATCH_PARENT during layout
        // fills it exactly. E.g. measured height 120 with 10 px padding on each side gives 100.
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : heightMode == MeasureSpec.UNSPECIFIED || available == 0 || lp.height == LayoutParams.WRAP_CONTENT
                ? MeasureSpec.makeMeasureSpec(available, available == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        // Fixed widths are used as given and MATCH_PARENT takes the inner width once the list has
        // one; anything else is unbounded, so the item picks its own width.
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : lp.width == LayoutParams.MATCH_PARENT && getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a fling or smooth scroll stops it and counts as a drag at once,
                // so the gesture never reaches a child.
                downX = lastX = ev.getX();
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the list takes over; lastX moves here so the slop distance is not
                // scrolled, and the parent may no longer take the gesture.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // Keeps a drag already started by onInterceptTouchEvent.
                dragging = dragging || !scroller.isFinished();
                scroller.forceFinished(true);
                // Taking the down lets the list receive the rest of a gesture that no child took.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag started here leaves lastX at the down point, so its first step also
                // scrolls the slop distance.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // A finger moving left gives a positive dx, which moves the content left; e.g.
                    // lastX 200 to 180 scrolls by 20.
                    scrollListBy(Math.round(lastX - ev.getX()));
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFling) {
                        lastFlingX = 0;
                        // Negated because scroller x grows as content moves left; the bounds are
                        // unlimited because the list's ends show up as scrollListBy returning
                        // false.
                        scroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        postInvalidateOnAnimation();
                    } else {
                        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    // A touch that never passed the slop is a tap on the child under it.
                    clickAt(ev.getX(), ev.getY());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void clickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = mFirstPosition + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            // A frame with no change counts as moved, so the loop stops only when the scroller
            // finishes or scrollListBy reports an end.
            boolean moved = x == lastFlingX || scrollListBy(x - lastFlingX);
            lastFlingX = x;
            if (moved && !scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
            scroller.forceFinished(true);
        }
        // Ends FLING as IDLE once the scroller is done; this runs on every redraw but changes
        // nothing in other states.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        // The listener hears only real changes.
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void reportScroll() {
        if (onScrollListener != null) {
            // The visible count is the child count, so items partly clipped at either end are
            // included.
            onScrollListener.onScroll(this, mFirstPosition, getChildCount(), getCount());
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Same defaults as obtainView: items wrap their width and fill the height.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
