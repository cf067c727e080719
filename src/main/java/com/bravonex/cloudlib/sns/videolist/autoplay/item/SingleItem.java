/*
 * Scans the visible positions for the item with the highest visible percent at or above the
 * threshold, and makes it the only active item, after deactivating the previous one. On a tie the
 * earlier position stays, because only a strictly higher percent wins. While the list scrolls, it
 * only stops an active item that has fallen below the threshold; a new item is chosen once
 * scrolling is idle.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.item;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.baselib.sns.player.list.item.ShareCallback;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.PositionProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;

/** Keeps exactly one item active: the one most on screen. */
public class SingleItem extends AutoPlayItem {
    private int activePosition = -1;
    private ShareCallback activeItem;
    private View activeView;

    public SingleItem(SizeProvider sizeProvider, PositionProvider positionProvider) {
        super(sizeProvider, positionProvider);
    }

    @Override
    public void play(boolean force) {
        int first = positionProvider.getFirstVisiblePosition();
        int last = positionProvider.getLastVisiblePosition();
        int best = -1;
        int bestPercent = 0;
        for (int p = Math.max(first, 0); p <= last; p++) {
            View view = viewAt(p);
            int percent = visiblePercent(view);
            if (itemAt(p) != null && isVisible(view) && percent > bestPercent) {
                best = p;
                bestPercent = percent;
            }
        }
        // Without force, the same best position changes nothing, even if the item at that position
        // was replaced.
        if (best == activePosition && !force) return;
        ShareCallback item = itemAt(best);
        // With force, the position is reactivated only when it now holds a different item.
        if (best == activePosition && item == activeItem) return;
        // When no item qualifies, best is -1 and itemAt gives null, so after stop no item is
        // active.
        stop();
        if (item != null) {
            activeView = viewAt(best);
            item.setActive(activeView, best);
            activePosition = best;
            activeItem = item;
        }
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            play(false);
        } else if (activeItem != null && !isVisible(viewAt(activePosition))) {
            stop();
        }
    }

    @Override
    public void stop() {
        if (activeItem != null) {
            activeItem.deactivate(activeView, activePosition);
        }
        activeItem = null;
        activePosition = -1;
    }
}
