/*
 * A LinearLayout that shows one horizontal strip of background choices, with a RecyclerView and a
 * BgAdapter over the list from getBgList. The base constructors never call setupRecycler, so a
 * subclass must first set the fields that getBgList reads and then call it. The page and the
 * adapter share one list, so clearSelection and setSelectedByPos change flags in place and then
 * rebind.
 */
package com.bravonex.app.videoedit.backgroud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.app.videoedit.backgroud.model.BgItem;

import java.util.List;

public abstract class BgBasePage extends LinearLayout {

    protected Context context;
    protected RecyclerView recyclerView;

    private BgAdapter adapter;
    /**
     * Same list object as the adapter holds; null if getBgList returned null.
     */
    protected List<BgItem> bgList;

    /**
     * Stays null after the AttributeSet constructors until setCallback is called.
     */
    private BgAdapter.Callback callback;

    public BgBasePage(Context context, BgAdapter.Callback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    public BgBasePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BgBasePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    protected abstract List<BgItem> getBgList();

    /**
     * Also passes the callback to an adapter that already exists, so it works before or after
     * setupRecycler.
     */
    public void setCallback(BgAdapter.Callback callback) {
        this.callback = callback;
        if (adapter != null) {
            adapter.setCallback(callback);
        }
    }

    protected void setupRecycler() {

        bgList = getBgList();
        adapter = new BgAdapter(context, bgList, callback);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this page, so rootView is the page itself.
        View rootView = layoutInflater.inflate(R.layout.bg_recycler_page, this, true);

        recyclerView = rootView.findViewById(R.id.recycle_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

    }

    public void clearSelection() {
        if (bgList != null) {
            for (BgItem item : bgList) {
                item.setSelected(false);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects exactly the item at position and deselects all others; -1, the not-found result of
     * lookups, changes nothing.
     */
    public void setSelectedByPos(final int position) {

        if (position == -1) {
            return;
        }

        if (bgList != null) {
            int len = bgList.size();
            for (int i = 0; i < len; i++) {
                BgItem item = bgList.get(i);
                item.setSelected(position == i);
            }
        }

        if (recyclerView != null) {
            // Posted so the scroll runs after the work already queued on the UI thread, such as
            // the pending layout.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(position);
                }
            });
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }
}
