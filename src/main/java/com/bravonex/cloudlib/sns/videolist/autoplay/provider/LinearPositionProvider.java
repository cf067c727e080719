/*
 * Answers PositionProvider from a LinearLayoutManager's range of fully or partly visible items,
 * looking views up by adapter position.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.provider;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearPositionProvider implements PositionProvider {
    private final LinearLayoutManager layoutManager;

    public LinearPositionProvider(LinearLayoutManager layoutManager, RecyclerView recyclerView) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    public View getChildAt(int index) {
        // Adds the index back to the first visible position, so viewAt(9) with 7 first visible
        // finds the view at position 9; the result is null when that position is not laid out.
        return layoutManager.findViewByPosition(getFirstVisiblePosition() + index);
    }
}
