/*
 * Shows three stacked groups of resources in one RecyclerView, counting positions through the top
 * list, then the middle list, then the bottom list. getItem turns a position into an item, and
 * getItemSection turns it into a section code. ManagerViewHolder uses that code to pick the
 * header, click target and button. Every holder reports clicks to this adapter, which forwards
 * them to the outer ManagerActionListener when one is set.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.store.ui.holder.ManagerViewHolder;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用资源管理列表适配器
 */

public class ManagerAdapter extends RecyclerView.Adapter implements ManagerViewHolder.ManagerActionListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * setItems copies the caller's entries into these lists with addAll, so later changes to the
     * caller's lists don't reach the adapter.
     */
    private List<BaseResourcesInfo> topItems = new ArrayList<>();

    private List<BaseResourcesInfo> middleItems = new ArrayList<>();

    private List<BaseResourcesInfo> bottomItems = new ArrayList<>();

    private ManagerViewHolder.ManagerActionListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ManagerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ManagerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);

    }

    public ManagerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.store_manager_item_layout, null);
        return new ManagerViewHolder(view);
    }

    /**
     * The adapter registers itself as each holder's listener, so holder clicks pass through the
     * forwarding methods below.
     */
    public void bindViewHolder(ManagerViewHolder holder, int position) {
        holder.setListener(this);
        holder.bind(getItem(position), getItemSection(position));
    }

    @Override
    public int getItemCount() {
        return topItems.size() + middleItems.size() + bottomItems.size();
    }

    /**
     * With 2 top, 3 middle and 1 bottom items, position 4 gives middleItems[2] and position 5
     * gives bottomItems[0]. A position outside 0..getItemCount()-1 returns null, which makes the
     * holder hide its row.
     */
    public BaseResourcesInfo getItem(int position) {
        BaseResourcesInfo info = null;
        if(position >= 0 && position < getItemCount()) {
            if (position < topItems.size()) {
                info = topItems.get(position);
            } else if (position >= topItems.size()  && position < topItems.size() + middleItems.size()) {
                info = middleItems.get(position - topItems.size());
            } else {
                info = bottomItems.get(position - topItems.size() - middleItems.size());
            }
        }
        return info;
    }

    public void setItems(List<BaseResourcesInfo> topitems, List<BaseResourcesInfo> middleItems, List<BaseResourcesInfo> bottomItems) {
        // If any argument is null the call does nothing. Otherwise all three groups are replaced
        // with the given lists.
        if (topitems != null && middleItems != null && bottomItems != null) {
            this.topItems.clear();
            this.middleItems.clear();
            this.bottomItems.clear();
            this.topItems.addAll(topitems);
            this.middleItems.addAll(middleItems);
            this.bottomItems.addAll(bottomItems);
            notifyDataSetChanged();
        }
    }

    // 1, 3 and 5 start the top, middle and bottom groups; 2 and 4 follow inside the top and middle groups; 6 is everything else
    private byte getItemSection(int position) {
        // With 2 top, 3 middle and 1 bottom items, positions 0 to 5 give 1, 2, 3, 4, 4, 5. With no
        // top items, position 0 is 3 when the middle group has items, or 5 when only the bottom
        // does. Bottom rows after the first get 6.
        if (position == 0 && topItems.size() > 0) {
            return 1;
        }
        if (position > 0  && position < topItems.size()) {
            return 2;
        }
        if (position == topItems.size() && middleItems.size() > 0) {
            return 3;
        }
        if (position > topItems.size() && position < topItems.size() + middleItems.size()) {
            return 4;
        }
        if (position == topItems.size() + middleItems.size() && bottomItems.size() > 0) {
            return 5;
        }
        return 6;
    }

    /**
     * Forwards the holder's click to the outer listener, or drops it when none is set.
     */
    @Override
    public void onOpenClick(BaseResourcesInfo info) {
        if (listener != null) {
            listener.onOpenClick(info);
        }
    }

    @Override
    public void onDownloadClick(BaseResourcesInfo info) {
        if (listener != null) {
            listener.onDownloadClick(info);
        }
    }

    @Override
    public void onTemplateClick(BaseResourcesInfo info) {
        if (listener != null) {
            listener.onTemplateClick(info);
        }
    }

    /**
     * Returns the adapter's own list, so edits through it appear only after the adapter is
     * notified.
     */
    public List<BaseResourcesInfo> getMiddleItems() {
        return middleItems;
    }

    public void setListener(ManagerViewHolder.ManagerActionListener listener) {
        this.listener = listener;
    }
}
