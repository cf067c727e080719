/*
 * Lays out adapter item views in one row with equal widths and forwards clicks on them to an
 * AdapterView item listener.
 */
package com.bravonex.app.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class HorizontalViewEx extends LinearLayout implements View.OnClickListener, AdapterContainer {

    private BaseAdapter adapter = null;
    private AdapterView.OnItemClickListener itemClickListener = null;
    private SparseArray<View> views = null;

    public HorizontalViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        rebuildViews();
    }


    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Leaves views null, so onClick returns early until setAdapter rebuilds the row.
     */
    public void releaseViews() {
        removeAllViews();
        if (views != null) {
            views.clear();
            views = null;
        }
    }

    private void rebuildViews() {
        removeAllViews();
        if (views != null) {
            views.clear();
            views = null;
        }
        views = new SparseArray<>();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int added = 0;
        for (int index = 0; index < count; index++) {
            // Null views are skipped and their index left unused, so the weight sum counts only
            // added views.
            View itemView = adapter.getView(index, null, null);
            if (itemView != null) {
                itemView.setOnClickListener(this);
                views.put(index, itemView);
                // Zero width with weight 1, plus a weight sum equal to the number of views added,
                // gives each view an equal share; four views get a quarter each.
                addView(itemView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
                added++;
            }
        }
        setWeightSum(added);
    }

    @Override
    public void onClick(View v) {
        if (views == null) {
            return;
        }
        if (itemClickListener != null) {
            // The position is the index within views, matching the adapter index only when no item
            // view was null.
            itemClickListener.onItemClick(null, v, views.indexOfValue(v), v.getId());
        }
    }
}
