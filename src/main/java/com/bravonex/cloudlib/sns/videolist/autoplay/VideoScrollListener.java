/*
 * Translates RecyclerView scroll events into AutoPlayHelper.ScrollCallback calls. Scroll states
 * become 0, 1 or 2, and each scroll becomes a first visible index, a span and an item count.
 * onScrolled forwards only when one of those three values changed since the last report.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public final class VideoScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Chooses which layout manager cast onScrolled uses; it must match the RecyclerView's actual
     * manager.
     */
    private boolean staggered = false;
    private final AutoPlayHelper.ScrollCallback callback;

    /**
     * Start at -1; an adapter count is never negative, so the first onScrolled always reports.
     */
    private int lastFirst = -1;
    private int lastSpan = -1;
    private int lastCount = -1;

    public VideoScrollListener(boolean staggered, AutoPlayHelper.ScrollCallback callback) {
        this.staggered = staggered;
        this.callback = callback;
    }

    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
			int state;
			// The three RecyclerView states map to 0, 1 and 2; any other value becomes
			// Integer.MIN_VALUE.
			switch (newState) {
				case RecyclerView.SCROLL_STATE_IDLE:
					state = 0;
					break;
				case RecyclerView.SCROLL_STATE_DRAGGING:
					state = 1;
					break;
				case RecyclerView.SCROLL_STATE_SETTLING:
					state = 2;
					break;
				default:
					state = Integer.MIN_VALUE;
					break;
			}
			callback.onScrollStateChanged(recyclerView, state);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (staggered) {
            StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int[] lastItemPositions = staggeredLayoutManager
                    .findLastVisibleItemPositions(null);
            int[] firstItemPositions = staggeredLayoutManager
                    .findFirstVisibleItemPositions(null);

            if (lastItemPositions == null || firstItemPositions == null) {
                return;
              }

            // Only the first column is used: first [4, 5] and last [10, 11] give first 4, last 10
            // and span 6.
            int first = firstItemPositions[0];
            int last = lastItemPositions[0];
            // The span is a distance, not a count: positions 3 to 7 give 4 although five items are
            // visible.
            int span = Math.abs(first - last);
            int count = recyclerView.getAdapter().getItemCount();

            // Skips the callback when nothing changed, so small scrolls within the same items
            // produce no calls.
            if (first != lastFirst || span != lastSpan || count != lastCount) {
                callback.onScrolled(recyclerView, first, span, count);
                lastFirst = first;
                lastSpan = span;
                lastCount = count;
            }
        } else {
            // Also matches GridLayoutManager, which extends LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            int span = Math.abs(first - last);
            int count = recyclerView.getAdapter().getItemCount();

            if (first != lastFirst || span != lastSpan || count != lastCount) {
                callback.onScrolled(recyclerView, first, span, count);
                lastFirst = first;
                lastSpan = span;
                lastCount = count;
            }
        }
    }
}
