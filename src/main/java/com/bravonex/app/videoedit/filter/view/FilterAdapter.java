/*
 * Fills a horizontal strip for one filter group with one of two kinds of rows. A cloud group whose
 * files are not ready gets locked or downloadable preview images. A local group, or a cloud group
 * that is ready, gets selectable filters. Items are built once in the constructor. Each bind wires
 * a click handler that first rejects unsupported cloud groups with an install dialog, then has the
 * listener clear the selection before marking the tapped item and redrawing. The listener supplies
 * the current selection and thumbnails and receives group and filter choices, and without a
 * listener taps do nothing.
 */
package com.bravonex.app.videoedit.filter.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.utils.PurchaseCache;
import com.bravonex.app.videoedit.filter.view.item.FilterInfoItem;
import com.bravonex.app.videoedit.filter.view.item.FilterItem;
import com.bravonex.app.videoedit.filter.view.item.StringFilterItem;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {

    /**
     * Host callbacks. The two getters are read only while items are built, to mark the initial
     * selection. clearSelection is called before every new selection, so the host can unmark items
     * elsewhere before this adapter marks its own.
     */
    public interface FilterViewListener {
        FilterGroupInfo getSelectedGroup();

        IFilterInfo getSelectedFilter();

        void loadThumbnail(ImageView view, IFilterInfo filterInfo);

        void onGroupSelected(FilterGroupInfo groupInfo);

        void onFilterSelected(FilterGroupInfo groupInfo, IFilterInfo filterInfo, boolean fromFilterStore);

        void clearSelection();
    }

    private Context context;
    private List<FilterItem> items;
    private FilterViewListener listener;
    /**
     * Square pixel size that Glide decodes preview images to, read once from resources.
     */
    private int thumbSize = 0;


    public FilterAdapter(Context context, FilterGroupInfo groupInfo, FilterViewListener listener) {
        this.context = context;
        this.listener = listener;
        // The item list is fixed from here on, so showing a changed group needs a new adapter;
        // FilterPagerAdapter.replacePage builds a whole new page for that.
        items = buildItems(groupInfo);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.filter_thumb_size);
    }

    // view type 1: preview item of a not yet downloaded group, 2: filter item
    public BaseViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View rootView;
        if (viewType == 1) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_server_item_view, parent, false);
        } else {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_view, parent, false);
        }
        return new BaseViewHolder(rootView);
    }

    /**
     * The cast follows the view type: getItemViewType maps StringFilterItem to 1 and every other
     * item to 2, so the holder type and the item class always agree.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        if (items == null) {
            return;
        }
        FilterItem item = items.get(position);
        if (holder.getItemViewType() == 1) {
            bindStringItem(holder, (StringFilterItem) item);
        } else {
            bindFilterInfoItem(holder, (FilterInfoItem) item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        FilterItem item = items.get(position);
        return (item instanceof StringFilterItem) ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * A null group gives an empty list. A cloud group that is not ready gives preview items. A
     * ready cloud group has its infos loaded first. A local group lists its filters directly.
     */
    private List<FilterItem> buildItems(FilterGroupInfo groupInfo) {
        ArrayList<FilterItem> filterItems = new ArrayList<>();
        if (groupInfo != null) {
            if (groupInfo.isCloudData()) {
                if (!FilterFileUtils.isGroupReady(groupInfo)) {
                    addStringItems(filterItems, groupInfo);
                } else {
                    // Loads the filter infos from disk into the group, because addFilterInfoItems
                    // reads them from the group's filter list.
                    groupInfo.setFilterInfoArray(FilterFileUtils.loadInfos(groupInfo));
                    addFilterInfoItems(filterItems, groupInfo);
                }
            } else {
                addFilterInfoItems(filterItems, groupInfo);
            }
        }
        return filterItems;
    }

    /**
     * Linear search by filter id over filter items only; preview items are skipped. The first
     * match is selected with fromStore true, which notifies the listener and redraws. The return
     * value is its index, or -1 when nothing matches, so FilterPage scrolls only on a hit.
     */
    public int selectByFilterInfo(IFilterInfo filterInfo) {
        if (filterInfo == null || items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            if (item instanceof FilterInfoItem) {
                FilterInfoItem filterItem = (FilterInfoItem) item;
                IFilterInfo f = filterItem.getFilterInfo();
                if (filterInfo.getId() == f.getId()) {
                    applySelection(filterItem, true);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Unmarks every item and redraws the whole list without calling the listener, so the host's
     * own clear can reach this method without a loop.
     */
    public void clearSelection() {
        if (items != null) {
            for (FilterItem item : items) {
                item.setSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * One locked or unlocked preview item per preview URL. isUnlocked is true only when the group
     * is an IAP resource and either its product id is in PurchaseCache or ResourceLockUtils grants
     * access for the current purchase state and premium info. For example, an IAP group with a
     * cached product id shows the download icon instead of the store icon.
     */
    private void addStringItems(ArrayList<FilterItem> filterItems, FilterGroupInfo groupInfo) {
        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPremiumPayInfo();
        IabPurchaseState state = PurchaseStatusLiveData.getInstance().getValue();
        boolean isUnlocked = ResourceLockUtils.isIapResource(groupInfo)
                && (PurchaseCache.containsItem(groupInfo.product_id) || ResourceLockUtils.isAccessible(groupInfo, state, payInfo));
        for (int i = 0; i < groupInfo.previewUrl.length; i++) {
            filterItems.add(new StringFilterItem(groupInfo,
                    groupInfo.getNameBgColor(context),
                    groupInfo.previewUrl[i],
                    !isUnlocked));
        }
    }

    /**
     * The host's selection is read once. An item is marked when its id equals the selected
     * filter's id; the selected group only has to be non-null and is not compared with this group.
     */
    private void addFilterInfoItems(ArrayList<FilterItem> filterItems, FilterGroupInfo groupInfo) {
        FilterGroupInfo selectedGroup = (listener != null) ? listener.getSelectedGroup() : null;
        IFilterInfo selected = (listener != null) ? listener.getSelectedFilter() : null;
        List<IFilterInfo> filterList = groupInfo.getFilterInfoList();
        if (filterList != null) {
            for (IFilterInfo filterInfo : filterList) {
                // Despite its name, this value is a color. Type-0 filters get grey, others get the
                // group's name color. bindFilterInfoItem reads it back through getGroupId as the
                // label background.
                int id = (filterInfo.getType() == 0) ?
                        context.getResources().getColor(R.color.vh_grey_700) :
                        groupInfo.getNameBgColor(context);
                FilterInfoItem filterItem = new FilterInfoItem(groupInfo, id, filterInfo);
                if (selectedGroup != null && selected != null && selected.getId() == filterInfo.getId()) {
                    filterItem.setSelected(true);
                } else {
                    filterItem.setSelected(false);
                }
                filterItems.add(filterItem);
            }
        }
    }

    /**
     * Loads the preview URL as a bitmap at thumbSize by thumbSize, keeping the decoded result in
     * Glide's disk cache. The tint only shows while pressed. A tap reports the whole group rather
     * than a filter.
     */
    private void bindStringItem(BaseViewHolder holder, final StringFilterItem item) {
        if (item == null) {
            return;
        }
        ImageView imageView = (ImageView) holder.findView(R.id.filter_image_view);
        ImageView tint = (ImageView) holder.findView(R.id.filter_pressed);
        View root = holder.findView(R.id.filter_group);
        ImageView stateView = (ImageView) holder.findView(R.id.state);
        RequestBuilder requestBuilder = Glide.with(context)
                .asBitmap()
                .load(item.getResourceName());
        ((RequestBuilder) ((RequestBuilder) requestBuilder.override(thumbSize, thumbSize)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        tint.setImageDrawable(createStateDrawable(item.getTintColor()));
        stateView.setImageResource(item.isLocked() ?
                R.drawable.sticker_tabbar_store :
                R.drawable.sticker_tabbar_download);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (handleUnsupported(item.getGroupInfo())) {
                    return;
                }
                listener.clearSelection();
                listener.onGroupSelected(item.getGroupInfo());
                item.setSelected(true);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The listener draws the thumbnail. The overlay's visibility follows the item's selected flag,
     * so a selection change appears only after notifyDataSetChanged rebinds the rows.
     */
    private void bindFilterInfoItem(BaseViewHolder holder, final FilterInfoItem item) {
        if (item == null) {
            return;
        }
        ImageView imageView = (ImageView) holder.findView(R.id.filter_image_view);
        IconFontTextView tint = (IconFontTextView) holder.findView(R.id.filter_pressed);
        TextView tv = (TextView) holder.findView(R.id.filter_text);
        View root = holder.findView(R.id.filter_group);
        if (listener != null) {
            listener.loadThumbnail(imageView, item.getFilterInfo());
        }
        tv.setText(item.getFilterInfo().getName(context));
        tv.setBackgroundColor(item.getGroupId());
        tint.setBackgroundColor(item.getTintColor());
        tint.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (handleUnsupported(item.getGroupInfo())) {
                    return;
                }
                applySelection(item);
            }
        });
    }

    private void applySelection(FilterInfoItem item) {
        applySelection(item, false);
    }

    /**
     * Order matters here. Clearing through the listener comes first; if that clear reaches this
     * adapter's clearSelection, marking the item beforehand would be undone. The full redraw then
     * shows the new overlay.
     */
    private void applySelection(FilterInfoItem item, boolean fromStore) {
        if (listener == null) {
            return;
        }
        listener.clearSelection();
        listener.onFilterSelected(item.getGroupInfo(), item.getFilterInfo(), fromStore);
        item.setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Returns true after showing a cancel-or-install dialog only for a cloud group that reports no
     * support. Both click handlers stop when it returns true, so such a group can never be
     * selected.
     */
    private boolean handleUnsupported(FilterGroupInfo groupInfo) {
        if (groupInfo.isCloudData() && !groupInfo.isSupport()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.roidapp_imagelib_filter_not_suppert_message);
            builder.setNegativeButton(R.string.base_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.base_install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InstallHelper.openInstallPage();
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * The cast holds because onCreateViewHolder only returns holders from newViewHolder, which are
     * always BaseViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * Only the pressed state has a drawable, so the color shows while a finger is down and nothing
     * is drawn otherwise.
     */
    private Drawable createStateDrawable(int color) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        return drawable;
    }
}
