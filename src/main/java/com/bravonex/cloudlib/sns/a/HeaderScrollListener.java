/*
 * Moves a header view up and down with list scrolling, for either a RecyclerView or an
 * AbsListView, keeping its vertical translation between minus the header's height and 0. Both
 * scroll callbacks turn the scroll into a pixel delta dy: a RecyclerView reports dy, while for an
 * AbsListView it is rebuilt by computeScrollDelta from cached row heights. Each delta is
 * subtracted from the header's current Y and clamped. A change is pushed to every registered
 * HeaderOffsetListener. The static lastTranslation and listener list are shared by all instances,
 * so a listener registered later still receives the latest offset.
 */
package com.bravonex.cloudlib.sns.a;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.List;

class HeaderScrollListener extends RecyclerView.OnScrollListener
        implements AbsListView.OnScrollListener, ViewPropertyAnimatorListener {

    /**
     * Shared by all instances; addListener ignores duplicates and removeListener drops an entry.
     */
    private static final List<HeaderOffsetListener> listeners = new ArrayList<>();

    private View headerView;
    /**
     * Scroll work runs only while headerView's tag equals this object, so headerView must be set
     * whenever this is non-null.
     */
    private Object headerTag;
    /**
     * Wrapped listeners that still receive the callbacks this class takes over.
     */
    private RecyclerView.OnScrollListener recyclerListener;
    private AbsListView.OnScrollListener absListListener;

    /**
     * Pixel height of the header, and so the farthest it can be moved up; 0 or -1 means not yet
     * measured.
     */
    private int headerHeight;
    private int animationOffset;
    /**
     * Height of the row that was first visible, added to scrolledDistance once that row scrolls
     * off the top.
     */
    private int firstChildHeight;
    /**
     * Last synthetic scroll position from computeScrollDelta; the next delta is measured against
     * it.
     */
    private int previousScrollY;
    private int lastFirstPosition;
    private int scrolledDistance;
    /**
     * Row heights keyed by adapter position, used to add up rows skipped between two scroll
     * callbacks.
     */
    private SparseIntArray childHeights = new SparseIntArray();

    /**
     * Last translation actually applied to a header, replayed to listeners that register later.
     */
    private static int lastTranslation = 0;


    /**
     * A newly added listener is told the current offset at once unless the header is at rest (0),
     * so it can line up with a header that is already hidden.
     */
    public static void addListener(HeaderOffsetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (HeaderScrollListener.lastTranslation != 0)
                listener.notifyOffset(HeaderScrollListener.lastTranslation);
        }
    }

    public static void removeListener(HeaderOffsetListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        //判斷HeaderView的tag是否與綁定的tag一致
        if (headerTag != null && headerTag.equals(headerView.getTag())) {
            //尚未獲取HeaderView的高時獲取
            if (0 == this.headerHeight || -1 == this.headerHeight)
                this.headerHeight = headerView.getHeight();

            if (dy > 0) {    //向上滾動

                int translation = (int) ViewCompat.getY(headerView);
                // Only act while the header is not fully hidden; e.g. height 200, Y -50, dy 180
                // gives -230, clamped to -200.
                if (translation > -this.headerHeight) {
                    translation -= dy;
                    if (translation < -this.headerHeight)
                        translation = -this.headerHeight;
                    // Listeners and lastTranslation are updated only when the translation really
                    // changed, so repeated callbacks at a limit notify nobody.
                    if (applyTranslation(headerView, translation)) {
                        HeaderScrollListener.lastTranslation = translation;
                        notifyOffset(translation);
                    }
                }

            } else if (dy < 0) {   //向下滾動

                int translation = (int) ViewCompat.getY(headerView);
                // Scrolling down reveals the header, but never past its resting place: Y -30 with
                // dy -50 gives 20, clamped to 0.
                if (translation < 0) {
                    translation -= dy;
                    if (translation > 0)
                        translation = 0;
                    if (applyTranslation(headerView, translation)) {
                        HeaderScrollListener.lastTranslation = translation;
                        notifyOffset(translation);
                    }
                }
            }

            //保證原有RecyclerView.setOnScrollListener()不會失效
            if (this.recyclerListener != null) {
                this.recyclerListener.onScrolled(recyclerView, dx, dy);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //保證原有AbsListView.setOnScrollListener()不會失效
        if (this.absListListener != null) {
            this.absListListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView rv, int newState) {
        //保證原有RecyclerView.setOnScrollListener()不會失效
        if (this.recyclerListener != null) {
            this.recyclerListener.onScrollStateChanged(rv, newState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (headerTag != null && headerTag.equals(headerView.getTag())) {
            if (0 == this.headerHeight || -1 == this.headerHeight)
                this.headerHeight = headerView.getHeight();
            // AbsListView reports positions, not pixels, so the delta is rebuilt from row heights;
            // the clamping below matches onScrolled.
            int dy = this.computeScrollDelta(view);

            if (dy > 0) {    //向上滾動

                int translation = (int) ViewCompat.getY(headerView);
                if (translation > -this.headerHeight) {
                    translation -= dy;
                    if (translation < -this.headerHeight)
                        translation = -this.headerHeight;
                    if(applyTranslation(headerView, translation)) {
                        HeaderScrollListener.lastTranslation = translation;
                        notifyOffset(translation);
                    }
                }

            } else if (dy < 0) {    //向下滾動

                int translation = (int) ViewCompat.getY(headerView);
                if (translation < 0) {
                    translation -= dy;
                    if (translation > 0)
                        translation = 0;
                    if (applyTranslation(headerView, translation)) {
                        HeaderScrollListener.lastTranslation = translation;
                        notifyOffset(translation);
                    }
                }
            }

            //保證原有AbsListView.setOnScrollListener()不會失效
            if (this.absListListener != null) {
                this.absListListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    private static void notifyOffset(int offset) {
        // Iterates over the list as returned by Util.getSnapshot instead of the shared list directly.
        for (HeaderOffsetListener l : Util.getSnapshot(HeaderScrollListener.listeners)) {
            l.notifyOffset(offset);
        }
    }

    /**
     * Returns true only if the translation differs from before; a null view is never changed.
     */
    private static boolean applyTranslation(View view, int translation) {
        if (view == null)
            return false;
        // The old value is cut to an int, so a fractional translation left by other code counts as
        // changed when set to a whole number.
        final int previousTranslation = (int) ViewCompat.getTranslationY(view);
        ViewCompat.setTranslationY(view, translation);
        return previousTranslation != ViewCompat.getTranslationY(view);
    }

    @Override
    public void onAnimationEnd(View view) {
        // Resets animationOffset only when an animation leaves the header fully shown.
        if (ViewCompat.getTranslationY(view) == 0.0f) {
            this.animationOffset = 0;
        }
    }

    @Override
    public void onAnimationCancel(View view) {
    }

    @Override
    public void onAnimationStart(View view) {
    }

    /**
     * Rebuilds an absolute scroll position as scrolledDistance, the summed heights of rows that
     * have left the top, minus the first child's top, and returns its change since the last call.
     * If first position 3 has top -40 and scrolledDistance 300, scrollY is 340; with top -70 next
     * time it is 370, so the delta is 30.
     */
    private int computeScrollDelta(AbsListView view) {
        int distance = 0;
        if (view.getChildCount() > 0) {
            int firstVisibleItem = view.getFirstVisiblePosition();

            int currentPosition = view.getFirstVisiblePosition();

            // Records or refreshes the height of each visible row by position, since rows can
            // change height when rebound.
            for (int i = 0; currentPosition <= view.getLastVisiblePosition(); currentPosition++, i++) {
                if (childHeights.indexOfKey(currentPosition) < 0 || view.getChildAt(i).getHeight() != childHeights.get(currentPosition)) {
                    childHeights.put(currentPosition, view.getChildAt(i).getHeight());
                }
            }

            View firstVisibleChild = view.getChildAt(0);
            if (firstVisibleChild != null) {
                // Moving forward: the old first row, whose height was saved, plus any rows jumped
                // over are added. From 3 to 4 with a 100-pixel row 3 and scrolledDistance 300, it
                // becomes 400.
                if (this.lastFirstPosition < firstVisibleItem) {
                    if ((firstVisibleItem - this.lastFirstPosition) == 1) {
                        distance = 0;
                    } else {
                        for (int i = firstVisibleItem - 1; i > this.lastFirstPosition; i--) {
                            // Rows with no cached height are assumed to be as tall as the current
                            // first child.
                            distance += childHeights.indexOfKey(i) > 0 ? childHeights.get(i) : firstVisibleChild.getHeight();
                        }
                    }
                    this.scrolledDistance += this.firstChildHeight + distance;
                    this.firstChildHeight = firstVisibleChild.getHeight();
                } else if (firstVisibleItem < this.lastFirstPosition) {
                    if ((this.lastFirstPosition - firstVisibleItem) == 1) {
                        distance = 0;
                    } else {
                        for (int i = this.lastFirstPosition - 1; i > firstVisibleItem; i--) {
                            distance += childHeights.indexOfKey(i) > 0 ? childHeights.get(i) : firstVisibleChild.getHeight();
                        }
                    }
                    this.scrolledDistance -= firstVisibleChild.getHeight() + distance;
                    this.firstChildHeight = firstVisibleChild.getHeight();
                } else if (firstVisibleItem == 0) {
                    this.firstChildHeight = firstVisibleChild.getHeight();
                }

                if (this.firstChildHeight < 0) {
                    this.firstChildHeight = 0;
                }

                // Saved so the next call can tell how many rows the first position moved by.
                this.lastFirstPosition = firstVisibleItem;

                int scrollY = this.scrolledDistance - firstVisibleChild.getTop();

                int scrollDelta = scrollY - this.previousScrollY;

                this.previousScrollY = scrollY;

                return scrollDelta;
            }
        }
        // With no children there is nothing to measure, so no movement is reported and the stored
        // state is kept.
        return 0;
    }
}
