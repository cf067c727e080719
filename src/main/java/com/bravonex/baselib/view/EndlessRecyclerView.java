/*
 * Wraps the caller's RecyclerView adapter so that one footer row can show a spinner, a failure
 * text or a no-more text, and asks an OnLoadMoreListener for more data when scrolling stops near
 * the end. The footer views are inflated in setLayoutManager. Callers must choose load-more on or
 * off before setAdapter, and call enableDraftMode and setLayoutManager before the text setters.
 * Each load is then reported through onLoadComplete or onLoadFailed. A private
 * LoadMoreScrollListener tracks the last visible position and the loading, end and failed flags
 * that those reports reset. The footer's state number loadState is saved and restored with the
 * instance state.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.R;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.network.NetworkUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class EndlessRecyclerView extends RecyclerView implements View.OnClickListener  {

    /**
     * View type of the footer row; every position past the wrapped adapter's items gets it, so a
     * wrapped adapter that returns -3000 itself would have those rows built and spanned as the
     * footer.
     */
    private final static int FOOTER_VIEW_TYPE = -3000;

    private ProgressBar loadingProgressBar;
    private TextView noMoreTextView;
    private TextView loadFailedTextView;
    private FrameLayout emptyView;

    private boolean noMoreTextSet;
    private boolean loadFailedTextSet;
    private boolean retryOnClick;       //点击"请求失败"的item是否需要重新加载

    /**
     * Last state handed to onRestoreInstanceState; restoreLoadState reads its loadState to rebuild
     * the footer.
     */
    private SavedState pendingState;
    /**
     * Non-null once setAdapter has wrapped an adapter with load-more on; getAdapter then returns
     * the inner adapter rather than this wrapper.
     */
    private LoadMoreAdapter<? extends Adapter> loadMoreAdapter;
    /**
     * Footer row holding the progress bar, the two texts and the empty view; inflated anew on each
     * setLayoutManager call with load-more on, and null before it.
     */
    private FrameLayout loadingView;
    //加载更多视图状态监听器
    private OnLoadingMoreViewStateListener loadingMoreViewStateListener;
    /**
     * Called instead of onLoadMore when a footer click retries while retryOnClick is set.
     */
    private OnLoadingTimeoutListener loadTimeoutListener;
    private OnScrollEnableListener scrollEnableListener;

    //加载状态 -1:未知 1:请求失败  2:加载中 3:没有更多  4:底部视图已移除
    private int loadState = -1;

    /**
     * Registered in the constructor because loadMoreEnabled starts true; setEnableLoadMore removes
     * or re-adds it.
     */
    private final LoadMoreScrollListener scrollListener = new LoadMoreScrollListener();
    private boolean loadMoreEnabled = true;
    /**
     * Picks draft_no_more_text over base_loading_no_more_text as the no-more view; read only in
     * setLayoutManager.
     */
    private boolean draftMode = false;

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(scrollListener);
    }

    /**
     * Enabling must happen before setAdapter, since only setAdapter builds the footer wrapper;
     * disabling stops scroll-driven loads and turns the text and listener setters into no-ops.
     * Passing the current value returns at once, so the listener is not added a second time.
     */
    public void setEnableLoadMore(boolean enable) {
        if (loadMoreEnabled == enable) {
            return;
        }
        if (enable) {
            if (getAdapter() != null) {
                throw new RuntimeException("Call before setAdapter");
            } else {
                addOnScrollListener(scrollListener);
            }
        } else {
            removeOnScrollListener(scrollListener);
        }
        loadMoreEnabled = enable;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        loadState = -1;
        if (loadMoreEnabled && adapter != null) {
            // The wrapper registers its observer on adapter as it is built, and RecyclerView sees
            // only the wrapper.
            super.setAdapter(loadMoreAdapter = new LoadMoreAdapter<>(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public Adapter getAdapter() {
        // Returns the caller's adapter, whose counts and positions leave out the footer row.
        if (loadMoreAdapter != null) {
            return loadMoreAdapter.wrappedAdapter;
        }
        return super.getAdapter();
    }

    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    public void setLayoutManager(final LayoutManager layout) {
        // With load-more off the footer views are not inflated and any layout manager, null
        // included, is accepted.
        if (!loadMoreEnabled) {
            super.setLayoutManager(layout);
            return;
        }
        // GridLayoutManager subclasses LinearLayoutManager, so it passes this check; a null layout
        // fails it and throws.
        if (!(layout instanceof LinearLayoutManager || layout instanceof StaggeredGridLayoutManager)) {
            throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
        }
        super.setLayoutManager(layout);

        // Inflated with this view as the parent but not attached, so the footer gets layout params
        // from this view while staying free for the adapter to place.
        loadingView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.base_loading_layout, this, false);
        loadingProgressBar = loadingView.findViewById(R.id.base_loading_progress_bar);
        // enableDraftMode must precede this call for the draft text view to be picked.
        if (draftMode) {
            noMoreTextView = loadingView.findViewById(R.id.draft_no_more_text);
        } else {
            noMoreTextView = loadingView.findViewById(R.id.base_loading_no_more_text);
        }
        loadFailedTextView = loadingView.findViewById(R.id.base_loading_failed_text);
        emptyView = loadingView.findViewById(R.id.base_loading_empty_view);

        loadingView.setOnClickListener(this);

        // Wraps the existing lookup so the footer fills a whole row; e.g. with span count 3 the
        // footer position returns 3 while other positions keep their original sizes.
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layout;
            final GridLayoutManager.SpanSizeLookup originalLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return loadMoreAdapter.getItemViewType(position) == FOOTER_VIEW_TYPE ? gridLayoutManager.getSpanCount() : originalLookup.getSpanSize(position);
                }
            });
        } else if (layout instanceof StaggeredGridLayoutManager) {
            // Full span lays the footer across all columns below the staggered items.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(loadingView.getLayoutParams());
            layoutParams.setFullSpan(true);
            loadingView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only top padding is set; left, right and bottom become 0. Before setLayoutManager there is
     * no footer and the call does nothing.
     */
    public void setLoadingLayoutPadding(int paddingTop) {
        if (loadingView != null) {
            loadingView.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * How many items before the end a load starts, used by LoadMoreScrollListener; negative values
     * count as 0.
     */
    public void setLoadMoreSlop(int slop) {
        if (!loadMoreEnabled) {
            return;
        }
        scrollListener.loadMoreSlop = slop;
    }

    /**
     * Marks the no-more text as set, which makes onLoadComplete(true) show the footer with this
     * text instead of removing it. Needs setLayoutManager first, since the view comes from the
     * footer it inflates.
     */
    public void setNoMoreText(@StringRes int resId) {
        if (!loadMoreEnabled) {
            return;
        }
        noMoreTextView.setText(resId);
        noMoreTextSet = true;
    }

    public void setNoMoreText(String string) {
        if (!loadMoreEnabled) {
            return;
        }
        noMoreTextView.setText(string);
        noMoreTextSet = true;
    }

    /**
     * After this, onLoadComplete(true) removes the footer instead of showing a no-more row.
     */
    public void clearNoMoreText() {
        noMoreTextView.setText("");
        noMoreTextSet = false;
    }

    /**
     * Setting a failure text or drawables lets onLoadFailed show the footer in its failed state;
     * without either, a failure only blocks further scroll loads.
     */
    public void setLoadFailedText(@StringRes int resId) {
        if (!loadMoreEnabled) {
            return;
        }
        loadFailedTextView.setText(resId);
        loadFailedTextSet = true;
    }

    /**
     * Takes drawable resource ids and counts as setting the failure text, so a failure row can
     * show drawables alone.
     */
    public void setLoadFailedDrawables(int left, int top, int right, int bottom) {
        if (!loadMoreEnabled) {
            return;
        }
        loadFailedTextView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        loadFailedTextSet = true;
    }

    /**
     * A listener set while load-more is off is dropped.
     */
    public void setOnLadingMoreListener(OnLoadMoreListener loadMoreListener) {
        if (!loadMoreEnabled) {
            return;
        }
        scrollListener.loadMoreListener = loadMoreListener;
    }

    public void setOnLadingServerTimeoutListener(OnLoadingTimeoutListener loadingTimeoutListener) {
        loadTimeoutListener = loadingTimeoutListener;
    }

    /**
     * Kept in both places because the view reports false after each completed load, while the
     * scroll listener reports true when a load starts at the very end.
     */
    public void setOnLoadingMoreViewStateListener(OnLoadingMoreViewStateListener viewStateListener) {
        loadingMoreViewStateListener = viewStateListener;
        if (scrollListener != null) {
            scrollListener.viewStateListener = loadingMoreViewStateListener;
        }
    }

    private boolean hasAdapterWrapper() {
        return loadMoreAdapter != null;
    }

    /**
     * True whenever the footer row is loadingView, whichever of its states is showing; requires a
     * wrapper.
     */
    private boolean isLoadFailedViewAttached() {
        return loadMoreAdapter.isFooterView(loadingView);
    }

    /**
     * Each show method makes one child visible and hides the other texts as INVISIBLE, so the
     * footer keeps its height. It also removes the empty view, and returns early when loadState
     * already matches.
     */
    private void showLoadFailedView() {
        if (loadState == 1) {
            return;
        } else {
            loadFailedTextView.setVisibility(VISIBLE);
            loadingProgressBar.setVisibility(INVISIBLE);
            noMoreTextView.setVisibility(INVISIBLE);
            emptyView.setVisibility(GONE);
            loadState = 1;
        }
    }

    private void showLoadingView() {
        if (loadState == 2) {
            return;
        } else {
            loadingProgressBar.setVisibility(VISIBLE);
            loadFailedTextView.setVisibility(INVISIBLE);
            noMoreTextView.setVisibility(INVISIBLE);
            emptyView.setVisibility(GONE);
            loadState = 2;
        }
    }

    private void showNoMoreView() {
        if (loadState == 3) {
            return;
        } else {
            noMoreTextView.setVisibility(VISIBLE);
            loadFailedTextView.setVisibility(INVISIBLE);
            loadingProgressBar.setVisibility(INVISIBLE);
            emptyView.setVisibility(GONE);
            loadState = 3;
        }
    }

    public TextView getNoMoreText() {
        return noMoreTextView;
    }

    /**
     * Adds the footer once per wrapper; returns false when there is no wrapper or the footer is
     * already present, so repeated reports don't insert duplicate rows.
     */
    private boolean addLoadingFooter() {
        if (hasAdapterWrapper() && !isLoadFailedViewAttached()) {
            loadMoreAdapter.setFooterView(loadingView);
            // The footer row is announced after setting it, at the last index of the new count,
            // e.g. 10 items give count 11 and the insert is at 10.
            loadMoreAdapter.notifyItemInserted(loadMoreAdapter.getItemCount() - 1);
            return true;
        }
        return false;
    }

    /**
     * Sets state 4, which keeps restoreLoadState from adding the footer again. The removal index
     * is the new count: 10 items go from count 11 to 10, and the removed row was at 10.
     */
    private boolean removeLoadingFooter() {
        if (hasAdapterWrapper() && isLoadFailedViewAttached()) {
            loadState = 4;
            loadMoreAdapter.clearFooterView();
            loadMoreAdapter.notifyItemRemoved(loadMoreAdapter.getItemCount());
            return true;
        }
        return false;
    }

    private void notifyLoadingMoreViewState(boolean toLoading) {
        if (null != loadingMoreViewStateListener) {
            loadingMoreViewStateListener.onLoadingMoreStateChanged(toLoading);
        }
    }

    /**
     * Rebuilds the footer only when the saved state showed it (1, 2 or 3) and it has not been
     * removed since; state -1 or 4 leaves the list without a footer.
     */
    private void restoreLoadState() {
        if (!loadMoreEnabled || loadingView == null) {
            return;
        }
        if (pendingState != null && pendingState.loadState != -1 && pendingState.loadState != 4 && loadState != 4) {
            addLoadingFooter();
            switch (pendingState.loadState) {
                case 1:
                    showLoadFailedView();
                    break;
                case 2:
                    showLoadingView();
                    break;
                case 3:
                    showNoMoreView();
                    break;
            }
        }
    }

    public void onLoadComplete(boolean isEnd) {
        if (!loadMoreEnabled) {
            return;
        }
        // At the end, a set no-more text keeps the footer as a no-more row, and otherwise the
        // footer is removed; when not at the end the footer shows the spinner, ready for the next
        // page.
        if (isEnd) {
            if (noMoreTextSet) {
                //将noMoreView添加到底部
                addLoadingFooter();
                showNoMoreView();
            } else {
                removeLoadingFooter();
            }
        } else {
            addLoadingFooter();
            showLoadingView();
        }
        // Reports false to the view-state listener after every load, ending or not.
        notifyLoadingMoreViewState(false);
        scrollListener.isEnd = isEnd;
        // Clearing loadingInProgress and loadFailed lets the next idle scroll near the end call
        // onLoadMore again, unless isEnd blocks it.
        scrollListener.loadingInProgress = false;
        scrollListener.loadFailed = false;
    }

    /**
     * Changes only the scroll trigger; the footer stays as it is.
     */
    public void setIsEnd(boolean isEnd){
        scrollListener.isEnd = isEnd;
    }

    public void onLoadFailed() {
        if (!loadMoreEnabled) {
            return;
        }
        // Leaves the footer unchanged when no failure text or drawable was set.
        if (loadFailedTextSet) {
            addLoadingFooter();
            showLoadFailedView();
        }
        scrollListener.loadingInProgress = false;
        // loadFailed blocks scroll loads until onLoadComplete or a click on the failure footer
        // clears it.
        scrollListener.loadFailed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the observer dropped on detach again and resyncs changes made meanwhile.
        if (hasAdapterWrapper() && loadMoreAdapter.registerDataObserver()) {
            loadMoreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the wrapper's observer on the caller's adapter, so the caller's adapter does not
        // keep this view alive while detached; onAttachedToWindow registers it again.
        if (hasAdapterWrapper()) {
            loadMoreAdapter.unregisterDataObserver();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only loadState is added to RecyclerView's own state; the footer and the listener flags
        // are rebuilt by later calls.
        SavedState savedState = new SavedState(superState);
        savedState.loadState = loadState;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes state was produced by onSaveInstanceState.
        pendingState = (SavedState) state;
        Parcelable superState = pendingState.getSuperState();
        super.onRestoreInstanceState(superState);
        // Without an adapter wrapper no footer row is inserted here, and only the footer's child
        // visibility changes.
        restoreLoadState();
    }

    /**
     * Parcelable holding RecyclerView's state plus loadState. EMPTY_STATE stands for a missing
     * parent state: reading a null parcelable yields EMPTY_STATE, and wrapping EMPTY_STATE stores
     * null.
     */
    private static class SavedState implements Parcelable {

        public final static SavedState EMPTY_STATE = new SavedState();

        Parcelable superState;
        int loadState;

        private SavedState() {
            superState = null;
        }

        SavedState(Parcelable superState) {
            this.superState = superState != EMPTY_STATE ? superState : null;
        }

        private SavedState(Parcel in) {
            // RecyclerView's class loader lets the nested RecyclerView state be read back.
            Parcelable state = in.readParcelable(RecyclerView.class.getClassLoader());
            superState = state != null ? state : EMPTY_STATE;
            loadState = in.readInt();
        }

        public Parcelable getSuperState() {
            return superState;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(superState, flags);
            out.writeInt(loadState);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Adapter wrapper that shows the caller's items at the same positions, plus one trailing
     * footer while footerView is set. Changes from the caller's adapter are forwarded unchanged,
     * which works because the footer is always last.
     */
    private static class LoadMoreAdapter<T extends Adapter> extends RecyclerView.Adapter<ViewHolder> {

        private final T wrappedAdapter;
        private final Class<? extends ViewHolder> viewHolderClass;
        private View footerView;
        private AdapterDataObserver dataObserver;
        private boolean observerRegistered;

        public LoadMoreAdapter(T wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
            // Reads the holder type from the adapter class's generic superclass; e.g. class A
            // extends Adapter<MyHolder> gives MyHolder. A raw or non-class argument falls back to
            // ViewHolder, which matches every holder.
            Type type = wrappedAdapter.getClass().getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type[] types = ((ParameterizedType) type).getActualTypeArguments();
                if (types[0] instanceof Class<?>) {
                    viewHolderClass = (Class<? extends ViewHolder>) types[0];
                } else {
                    viewHolderClass = ViewHolder.class;
                }
            } else {
                viewHolderClass = ViewHolder.class;
            }

            // Forwards each change with the same positions; since the footer sits after all
            // wrapped items, those positions are also valid in the wrapper.
            dataObserver = new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    LoadMoreAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    LoadMoreAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    LoadMoreAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    super.onItemRangeChanged(positionStart, itemCount);
                    LoadMoreAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                    LoadMoreAdapter.this.notifyItemMoved(fromPosition, toPosition);
                }
            };

            // Registers at once, so changes to the caller's adapter reach RecyclerView from
            // creation; the view's detach and attach then toggle it.
            registerDataObserver();
        }

        public boolean isFooterView(View footerView) {
            return this.footerView == footerView;
        }

        public void setFooterView(View footerView) {
            this.footerView = footerView;
        }

        public void clearFooterView() {
            this.footerView = null;
        }

        public void unregisterDataObserver() {
            if (observerRegistered && dataObserver != null && wrappedAdapter != null) {
                wrappedAdapter.unregisterAdapterDataObserver(dataObserver);
                observerRegistered = false;
            }
        }

        /**
         * Returns true only when it newly registers, so onAttachedToWindow refreshes just once
         * after a detach.
         */
        public boolean registerDataObserver() {
            if (observerRegistered) {
                return false;
            }
            wrappedAdapter.registerAdapterDataObserver(dataObserver);
            observerRegistered = true;
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position from the wrapped count upward is the footer; e.g. with 5 wrapped items,
            // position 5 is the footer.
            if (position < wrappedAdapter.getItemCount()) {
                return wrappedAdapter.getItemViewType(position);
            } else {
                return FOOTER_VIEW_TYPE;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != FOOTER_VIEW_TYPE) {
                return wrappedAdapter.onCreateViewHolder(parent, viewType);
            } else {
                // Each new footer holder wraps the same footerView instance.
                return new BaseViewHolder(footerView);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The footer needs no binding; its content is driven by the show methods.
            if (position < wrappedAdapter.getItemCount()) {
                wrappedAdapter.onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            return wrappedAdapter.getItemCount() + (footerView != null ? 1 : 0);
        }

        @Override
        public void onViewRecycled(ViewHolder viewHolder) {
            // Holder callbacks reach the caller's adapter only for holders of the detected type,
            // so a footer holder of another class is not passed on.
            if (viewHolderClass.isInstance(viewHolder)) {
                wrappedAdapter.onViewRecycled(viewHolderClass.cast(viewHolder));
            }
        }

        @Override
        public boolean onFailedToRecycleView(ViewHolder viewHolder) {
            if (viewHolderClass.isInstance(viewHolder)) {
                return wrappedAdapter.onFailedToRecycleView(viewHolderClass.cast(viewHolder));
            } else {
                return super.onFailedToRecycleView(viewHolder);
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (viewHolderClass.isInstance(holder)) {
                wrappedAdapter.onViewAttachedToWindow(viewHolderClass.cast(holder));
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            if (viewHolderClass.isInstance(holder)) {
                wrappedAdapter.onViewDetachedFromWindow(viewHolderClass.cast(holder));
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            wrappedAdapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * Starts a load when scrolling comes to rest near the end: onScrolled records the last visible
     * position, and onScrollStateChanged compares it with a trigger position. Its flags are
     * written by the outer view's load reports and footer clicks.
     */
    private static class LoadMoreScrollListener extends OnScrollListener {

        private boolean loadingInProgress;
        private boolean isEnd;
        private boolean loadFailed;
        private OnLoadMoreListener loadMoreListener;
        private OnLoadingMoreViewStateListener viewStateListener;

        private static final int LAYOUT_LINEAR = 0;
        private static final int LAYOUT_GRID = 1;
        private static final int LAYOUT_STAGGERED_GRID = 2;

        private int layoutType = -1;
        private int[] lastPositions;
        private int loadMoreSlop = -1;
        private int lastVisiblePosition;
        private int scrollState;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LayoutManager layoutManager = recyclerView.getLayoutManager();

            // The layout type is resolved on the first scroll and cached.
            if (layoutType == -1) {
                if (layoutManager instanceof LinearLayoutManager) {
                    layoutType = LAYOUT_LINEAR;
                } else if (layoutManager instanceof GridLayoutManager) {
                    layoutType = LAYOUT_GRID;
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    layoutType = LAYOUT_STAGGERED_GRID;
                } else {
                    throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
                }
            }

            switch (layoutType) {
                case LAYOUT_LINEAR:
                    lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    break;
                case LAYOUT_GRID:
                    lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    break;
                case LAYOUT_STAGGERED_GRID:
                    StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                    // The positions array is sized once from the span count on first use; each
                    // span reports its own last visible item, and the largest is kept.
                    if (lastPositions == null) {
                        lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                    }
                    staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                    lastVisiblePosition = findMaxValue(lastPositions);
                    break;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;

            if (loadMoreListener == null) {
                return;
            }

            LayoutManager layoutManager = recyclerView.getLayoutManager();
            // totalItemCount comes from the layout manager, so it includes the footer row when
            // attached.
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            // E.g. 20 items with slop 3 give 20 - 3 - 1 = 16, so a load starts once position 16 is
            // visible. The default slop -1 counts as 0 and gives 19, the last position. A slop
            // above the count goes negative and also falls back to the last position.
            int trigger = totalItemCount - Math.max(0, loadMoreSlop);
            if (trigger < 0) {
                trigger = totalItemCount;
            }
            trigger -= 1;

            // Loads only when the list is idle and has children, and is not loading, ended or
            // failed; lastVisiblePosition is the value stored by the latest onScrolled.
            if (!loadingInProgress && !isEnd && !loadFailed && visibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE
                    && lastVisiblePosition >= trigger) {
                // The listener's return value becomes loadingInProgress, so returning false lets
                // the next idle state trigger another call.
                loadingInProgress = loadMoreListener.onLoadMore();
                // Reports loading to the view-state listener only when the last row, such as the
                // footer, is visible, not when the slop started the load earlier.
                if (lastVisiblePosition >= totalItemCount - 1 && viewStateListener != null) {
                    viewStateListener.onLoadingMoreStateChanged(true);
                }
            }
        }

        /**
         * E.g. last positions {7, 9, 8} give 9.
         */
        private int findMaxValue(int[] values) {
            int maxValue = values[0];
            for (int value : values) {
                if (value > maxValue) {
                    maxValue = value;
                }
            }
            return maxValue;
        }
    }

    /**
     * A click on the footer retries. With retryOnClick, an offline device gets a network dialog;
     * otherwise the spinner shows and the timeout listener handles the reload. Without it, only a
     * visible failure text and a set load-more listener lead to a retry. The network is checked
     * the same way, the failure flag is cleared, and onLoadMore's result is stored as
     * loadingInProgress.
     */
    @Override
    public void onClick(View v) {
        if (retryOnClick) {
            if (getContext() != null && !NetworkUtils.isNetworkConnected(getContext())) {
                NetworkUtils.showNetworkDialogWithClick(getContext(), null);
                return;
            }
            showLoadingView();
            if (loadTimeoutListener != null) {
                loadTimeoutListener.onTimeout();
            }
        } else {
            if (loadFailedTextView.isShown() && scrollListener.loadMoreListener != null) {
                if (getContext() != null && !NetworkUtils.isNetworkConnected(getContext())) {
                    NetworkUtils.showNetworkDialogWithClick(getContext(), null);
                    return;
                }
                showLoadingView();
                scrollListener.loadFailed = false;
                scrollListener.loadingInProgress = scrollListener.loadMoreListener.onLoadMore();
            }
        }
    }

    public void setOnScrollEnableListener(OnScrollEnableListener scrollEnableListener) {
        this.scrollEnableListener = scrollEnableListener;
    }


    /**
     * Must precede setLayoutManager, which is where the no-more text view is chosen.
     */
    public void enableDraftMode() {
        draftMode = true;
    }

    public interface OnLoadMoreListener {
        /**
         * 加载更多
         *
         * @return true 如果正在加载
         */
        boolean onLoadMore();
    }

    /**
     * Stored by setOnScrollEnableListener; it has no methods to call.
     */
    public interface OnScrollEnableListener {
    }

    public interface OnLoadingTimeoutListener {
        /**
         * 用户点击item重新加载列表
         */
        void onTimeout();
    }

    /**
     * Receives true when a load starts with the last row visible, and false after each
     * onLoadComplete.
     */
    public interface OnLoadingMoreViewStateListener {
        void onLoadingMoreStateChanged(boolean loadingMore);
    }
}
