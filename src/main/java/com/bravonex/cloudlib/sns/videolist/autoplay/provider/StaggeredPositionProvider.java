/*
 * Reports the visible range of a staggered grid by folding StaggeredGridLayoutManager's per-span
 * results into one first and one last position, and finds child views by their offset from the
 * first.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.provider;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class StaggeredPositionProvider implements PositionProvider {
    private final StaggeredGridLayoutManager layoutManager;

    public StaggeredPositionProvider(StaggeredGridLayoutManager layoutManager, RecyclerView recyclerView) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getFirstVisiblePosition() {
        int first = RecyclerView.NO_POSITION;
        // Each span reports its own first visible position, with NO_POSITION (-1) for an empty
        // span. Those are skipped so -1 never wins the minimum: spans at 4, -1 and 2 give 2.
        for (int p : layoutManager.findFirstVisibleItemPositions(null)) {
            if (p != RecyclerView.NO_POSITION && (first == RecyclerView.NO_POSITION || p < first)) first = p;
        }
        return first;
    }

    @Override
    public int getLastVisiblePosition() {
        int last = RecyclerView.NO_POSITION;
        // Math.max alone is enough here because NO_POSITION is -1 and any real position is larger.
        // If every span is empty, the result stays -1.
        for (int p : layoutManager.findLastVisibleItemPositions(null)) last = Math.max(last, p);
        return last;
    }

    @Override
    public View getChildAt(int index) {
        // index counts from the first visible adapter position, not from the layout's child order.
        // With first visible 6, index 2 looks up position 8, and a position not currently laid out
        // gives null.
        return layoutManager.findViewByPosition(getFirstVisiblePosition() + index);
    }
}
