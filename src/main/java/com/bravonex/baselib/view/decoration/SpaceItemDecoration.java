/*
 * Gives each RecyclerView item left and right offsets, so the gaps between items add up to space
 * and the outer ends get edge.
 */
package com.bravonex.baselib.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Horizontal spacing for a RecyclerView: space between neighbouring items, edge before the first and after the last. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int edge;

    public SpaceItemDecoration(int space, int edge) {
        this.space = space;
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? edge : space / 2;
        // Space is split so that odd values lose nothing: with space 9, each left gets 4 and each
        // right gets 5, which makes 9 between two neighbours.
        outRect.right = position == state.getItemCount() - 1 ? edge : space - space / 2;
    }
}
