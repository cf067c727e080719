/*
 * RecyclerView adapter for a list of ProportionItem entries. It inflates a header layout for items
 * flagged as headers and an item layout for the rest, and both layouts expose the same icon, label
 * and clickable view ids. Ordinary items are tinted green when selected and half-transparent white
 * otherwise, while headers keep their layout colours. Clicking either kind reports the item's type
 * to the OnProportionClickListener. The list is held by reference, not copied.
 */
package com.bravonex.app.videoedit.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;

public class ProportionAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private Resources resources;
    private ArrayList<ProportionItem> items;
    private OnProportionClickListener listener;
    private static final int ITEM_TYPE = 0;
    private static final int HEADER_TYPE = 1;

    public ProportionAdapter(ArrayList<ProportionItem> items, OnProportionClickListener l) {
        this.items = items;
        this.listener = l;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        // Cached here because onBindViewHolder reads colours from it, which relies on at least one
        // holder having been created before any bind.
        resources = context.getResources();

        View itemView;

        switch(viewType) {
            case HEADER_TYPE:
                itemView = LayoutInflater.from(context).inflate(R.layout.thumbnail_proportion_header_item, parent, false);
                break;

            case ITEM_TYPE:
            // Unknown view types fall through to the ordinary item layout.
            default:
                itemView = LayoutInflater.from(context).inflate(R.layout.video_edit_proportion_item, parent, false);
                break;
        }

        return new BaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        final ProportionItem item = items.get(position);
        final View closeView;
        // The type is recomputed from the item, so the header branch runs exactly for items whose
        // isHeader is true.
        int viewType = getItemViewType(position);

        if(viewType == HEADER_TYPE) {
            closeView = holder.getView(R.id.gridselected);
            IconFontTextView iconfontText = (IconFontTextView) holder.getView(R.id.iconfont_text);
            TextView sizeText = (TextView) holder.getView(R.id.size_text);

            iconfontText.setText(item.getIconText());
            sizeText.setText(item.getLabel());
        } else if(viewType == ITEM_TYPE) {
            closeView = holder.getView(R.id.gridselected);
            IconFontTextView iconfontText = (IconFontTextView) holder.getView(R.id.iconfont_text);
            TextView sizeText = (TextView) holder.getView(R.id.size_text);

            iconfontText.setText(item.getIconText());
            sizeText.setText(item.getLabel());
            if(item.isSelected()) {
                iconfontText.setTextColor(resources.getColor(R.color.vh_green_300));
                sizeText.setTextColor(resources.getColor(R.color.vh_green_300));
            } else {
                iconfontText.setTextColor(resources.getColor(R.color.vh_white_50pa));
                sizeText.setTextColor(resources.getColor(R.color.vh_white_50pa));
            }
        } else {
            closeView = null;
        }

        if(closeView != null) {
            // A new listener is set on every bind, so a recycled holder reports the item it
            // currently shows rather than an earlier one.
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onItemClick(item.getType());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null item is treated as an ordinary item.
        if (items != null) {
            ProportionItem proportionItem = items.get(position);
            if (proportionItem != null && proportionItem.isHeader()) {
                return HEADER_TYPE;
            }
        }
        return ITEM_TYPE;
    }

    /**
     * Clears the current list object before switching to the new one, so a caller still holding
     * the old list sees it emptied. Does nothing when the adapter has no list yet.
     */
    public void updateItems(ArrayList<ProportionItem> items) {

        if(this.items != null) {
            this.items.clear();
            this.items = items;

            notifyDataSetChanged();
        }
    }

    public interface OnProportionClickListener {
        void onItemClick(int proportion);
    }
}
