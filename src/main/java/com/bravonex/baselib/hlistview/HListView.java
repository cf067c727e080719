/*
 * Concrete horizontal list that adds two named shortcuts over AbsHListView's scrolling.
 */
package com.bravonex.baselib.hlistview;

import android.content.Context;
import android.util.AttributeSet;

/** The horizontal list that the filter, sticker and music bars use. */
public class HListView extends AbsHListView {

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Scrolls smoothly until the item is shown. */
    public void scrollToItem(int position) {
        // Animates over 300 ms and clamps the target to the adapter's range; it does nothing while
        // the list has no items or no children.
        smoothScrollToPosition(position);
    }

    /** Jumps so that the item is the first one shown. */
    public void scrollToPosition(int position) {
        // Stops any fling first; near the end, layout may shift the row right so the item is not
        // first.
        setSelection(position);
    }
}
