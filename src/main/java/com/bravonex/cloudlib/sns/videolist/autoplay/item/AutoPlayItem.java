/*
 * Base for the strategies that decide which list items play. Subclasses get counts and share
 * callbacks from the SizeProvider, and visible positions and views from the PositionProvider. They
 * combine these through itemAt, viewAt and the visibility checks, then tell items through play and
 * stop. By default, every change of scroll state runs play again without force.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.item;

import android.graphics.Rect;
import android.view.View;

import com.bravonex.baselib.sns.player.list.item.ShareCallback;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.PositionProvider;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;

/** One play strategy of an AutoPlayHelper. */
public abstract class AutoPlayItem {
    protected final SizeProvider sizeProvider;
    protected final PositionProvider positionProvider;

    protected AutoPlayItem(SizeProvider sizeProvider, PositionProvider positionProvider) {
        this.sizeProvider = sizeProvider;
        this.positionProvider = positionProvider;
    }

    /** Re-evaluates the visible items; force also re-notifies items that stay as they were. */
    public abstract void play(boolean force);

    public abstract void stop();

    /** Called while the list scrolls (0 idle, 1 dragging, 2 settling). */
    public void onScrollStateChanged(int scrollState) {
        play(false);
    }

    protected ShareCallback itemAt(int position) {
        // Positions outside the item count, including -1, give null, so callers can pass -1 to
        // mean no selection.
        if (position < 0 || position >= sizeProvider.getVideoItemCount()) return null;
        return sizeProvider.getShareCallback(position);
    }

    protected View viewAt(int position) {
        // Turns an adapter position into an index from the first visible one: with 7 first
        // visible, position 9 asks for child 2.
        return positionProvider.getChildAt(position - positionProvider.getFirstVisiblePosition());
    }

    /** Percent (0-100) of the view's height that is on screen. */
    protected static int visiblePercent(View view) {
        if (view == null || view.getHeight() <= 0) return 0;
        Rect rect = new Rect();
        if (!view.getLocalVisibleRect(rect)) return 0;
        // The percent is rounded down: 150 of 400 pixels visible gives 37.
        return rect.height() * 100 / view.getHeight();
    }

    /** True when the view covers its whole list, however small a share of it is shown. */
    protected static boolean fillsParent(View view) {
        if (view == null || !(view.getParent() instanceof View)) return false;
        Rect rect = new Rect();
        int parentHeight = ((View) view.getParent()).getHeight();
        return parentHeight > 0 && view.getLocalVisibleRect(rect) && rect.height() >= parentHeight;
    }

    protected boolean isVisible(View view) {
        int percent = visiblePercent(view);
        // Even with a threshold of 0, some part of the view must be on screen, because the percent
        // has to be above 0.
        return percent > 0 && percent >= sizeProvider.getThreshold();
    }
}
