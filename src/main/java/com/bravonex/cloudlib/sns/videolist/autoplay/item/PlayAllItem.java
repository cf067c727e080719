/*
 * Tracks every visible item by adapter position and compares the new set with the last one on each
 * play. Items that left or were replaced get onInvisible and new ones get onVisible; with force,
 * unchanged items get onVisible again with already set to true. stop tells every tracked item it
 * is invisible and forgets them all.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.item;

import android.util.SparseArray;
import android.view.View;

import com.bravonex.baselib.sns.player.list.item.ShareCallback;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.PositionProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;

/** Tells every item when it comes into view and when it leaves. */
public class PlayAllItem extends AutoPlayItem {
    private boolean allowFull;
    private SparseArray<ShareCallback> visible = new SparseArray<>();

    public PlayAllItem(SizeProvider sizeProvider, PositionProvider positionProvider, boolean allowFull) {
        super(sizeProvider, positionProvider);
        this.allowFull = allowFull;
    }

    /** With full mode an item that covers the whole list counts as visible below the threshold. */
    public void setAllowFull(boolean allowFull) {
        this.allowFull = allowFull;
    }

    @Override
    public void play(boolean force) {
        SparseArray<ShareCallback> now = new SparseArray<>();
        int last = positionProvider.getLastVisiblePosition();
        // A negative first position is raised to 0; when the last position is -1 as well, nothing
        // is scanned.
        for (int p = Math.max(positionProvider.getFirstVisiblePosition(), 0); p <= last; p++) {
            View view = viewAt(p);
            ShareCallback item = itemAt(p);
            if (item != null && (isVisible(view) || (allowFull && fillsParent(view)))) {
                now.put(p, item);
            }
        }
        for (int i = 0; i < visible.size(); i++) {
            ShareCallback old = visible.valueAt(i);
            // Items are compared by identity, so a position that now holds a different item makes
            // the old item invisible.
            if (now.get(visible.keyAt(i)) != old) old.onInvisible();
        }
        for (int i = 0; i < now.size(); i++) {
            int p = now.keyAt(i);
            boolean already = visible.get(p) == now.valueAt(i);
            if (!already || force) now.valueAt(i).onVisible(already, p);
        }
        // Replacing the set instead of editing it keeps the previous set whole while it is being
        // compared.
        visible = now;
    }

    @Override
    public void stop() {
        for (int i = 0; i < visible.size(); i++) visible.valueAt(i).onInvisible();
        visible.clear();
    }
}
