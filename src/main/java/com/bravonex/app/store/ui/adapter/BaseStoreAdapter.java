/*
 * Drives the store's RecyclerView lists. getItemViewType picks a row type from each item's class,
 * and createItemHolder inflates the matching layout and holder. bindViewHolder then sizes the row,
 * logs font rows and hands the item, its banner URL and this adapter to the holder. Holders tag
 * their clickable views with the item and register this adapter as click listener, so onClick maps
 * the view id to an OnItemActionListener callback. Row sizes come from the screen width read once
 * in the constructor, and both onClick and bindViewHolder check the listener for null before use.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.resources.font.FontResourceInfo;
import com.bravonex.app.store.ui.holder.BannerItemHolder;
import com.bravonex.app.store.ui.holder.BaseViewHolder;
import com.bravonex.app.store.ui.holder.FontViewHolder;
import com.bravonex.app.store.ui.holder.StoreItemViewHolder;
import com.bravonex.app.store.ui.holder.TemplateItemHolder;
import com.bravonex.app.store.ui.holder.TemplatePosterHolder;
import com.bravonex.baselib.common.BaseListAdapter;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.common.DeviceUtils;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 下载市场基础适配器 显示下载列表样式
 */
public class BaseStoreAdapter<T extends BaseResourcesInfo> extends BaseListAdapter implements View.OnClickListener {

    protected Context context;

    protected LayoutInflater inflater;

    protected OnItemActionListener<T> listener;

    /**
     * Width-to-height ratio of a plain store banner; with a 1080px wide screen the constructor
     * gets itemHeight = round(1080 / 2.037736) = 530.
     */
    protected float scaleRatio = 2.037736f;

    protected int screenWidth;
    protected int itemHeight;

    /**
     * Font names whose row has already been logged in bindViewHolder; nothing here clears it, so
     * it lasts as long as the adapter.
     */
    protected HashMap<String, Boolean> selectedMap = new HashMap<>();

    public BaseStoreAdapter(Context context) {
        super(context);
        this.context = context;
        screenWidth = DeviceUtils.getScreenWidth(context);
        itemHeight = Math.round(screenWidth / scaleRatio);
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Maps the item class to a view type that createItemHolder handles: face stickers 2, template
     * groups 3, single templates 4, fonts 5, and anything else 0 for the plain store row.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        BaseResourcesInfo item = (BaseResourcesInfo) getItem(position);

        if (item instanceof FaceStickerInfo) {
            type = 2;
        } else if (item instanceof TemplateInfo) {
            type = ((TemplateInfo) item).isGroup() ? 3 : 4;
        } else if (item instanceof FontResourceInfo) {
            type = 5;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Every type returned by getItemViewType has a case here; layouts are inflated without
     * attaching to the parent, because RecyclerView attaches them itself.
     */
    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.store_base_item_layout, parent, false);
                holder = new StoreItemViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.store_prank_sticker_item_layout, parent, false);
                holder = new BannerItemHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.cloudlib_template_group_infos_list, parent, false);
                holder = new TemplatePosterHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.cloudlib_template_infos_list, parent, false);
                holder = new TemplateItemHolder(view, context);
                break;
            case 5:
                view = inflater.inflate(R.layout.store_font_item, parent, false);
                holder = new FontViewHolder(context, view);
                break;
            default:
                break;
        }
        return holder;
    }

    /**
     * Clicks come from views that a holder tagged with its item in bind, and the tag is cast back
     * to T. Ids other than the listed ones are ignored, and with no listener the click is dropped
     * before the tag is read.
     */
    @Override
    public void onClick(View v) {

        if (listener == null) {
            return;
        }
        final int id = v.getId();

        final T info = (T) v.getTag();

        if (R.id.store_item_banner == id) {
            listener.onItemClick(info);

        } else if (R.id.point_price_btn == id || R.id.premium_btn_layout == id || R.id.store_item_btn == id) {
            listener.onPurchaseClick(info);

        } else if (R.id.store_downloaded_btn == id) {
            listener.onDownloadedClick(info);
        } else if (R.id.template_image_group == id) {
            listener.onItemClick(info);
        }
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public List<T> getItems() {
        return super.getItems();
    }

    public void setListener(OnItemActionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Type-specific setup runs first, then holder.bind, then onItemBound, so the listener sees an
     * item only after its row is filled. Template rows get half the screen minus one and a half
     * times 16dp: on a 1080px screen where 16dp is 48px, that is 540 - 72 = 468px.
     */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        BaseResourcesInfo info = (BaseResourcesInfo) getItem(position);
        // Only plain store rows get the letter-spaced title and the full-width banner size. The
        // cast to ResourceRepository assumes that type-0 items are resource items.
        if (holder instanceof  StoreItemViewHolder) {
            String displayName = ResourceInfoHelper.getDisplayName((ResourceRepository) info);
            StoreItemViewHolder viewHolder = (StoreItemViewHolder) holder;
            viewHolder.setTitle(displayName);
            viewHolder.setBannerSize(screenWidth, itemHeight);
        } else if (holder instanceof TemplateItemHolder) {
            //Template Image Width
            int mItemLayoutWidth = (screenWidth / 2 - UIUtils.dpToPx(context.getResources(), 16.0f) * 3 / 2);
            ((TemplateItemHolder)holder).setSize(info, mItemLayoutWidth);
        } else if (holder instanceof TemplatePosterHolder) {
            //Template Image Width
            int mItemLayoutWidth = (screenWidth / 2 - UIUtils.dpToPx(context.getResources(), 16.0f) * 3 / 2);
            ((TemplatePosterHolder)holder).setSize(info, mItemLayoutWidth);
        }  else if (holder instanceof FontViewHolder) {
            // Only fonts with type 1 are logged; other font rows are bound without a log entry.
            if (info instanceof FontResourceInfo && info.type == 1) {
                String fontName = ((FontResourceInfo)info).getFontName();
                // Each font is logged only once per adapter
                if (!selectedMap.containsKey(fontName)) {
                    selectedMap.put(fontName, true);
                    PremiumPlanLog.logOperationDefault((byte) 1, (byte) 55,
                            fontName, (byte) 6, AppChannelUtils.getChannel());
                }
            }
        }

        // Passing this adapter as the click listener is what routes the holder's banner and button
        // clicks to onClick above.
        holder.bind(info, ResourceInfoHelper.getBannerUrl(info), this);

        if (listener != null) {
            listener.onItemBound((T) getItem(position));
        }
    }


    /**
     * 点击事件监听器
     */
    public interface OnItemActionListener<T> {

        /**
         * Sent for the point-price, premium and button-group views; the item is the clicked view's
         * tag.
         */
        void onPurchaseClick(T info);

        /**
         * Sent when the already-downloaded button is tapped.
         */
        void onDownloadedClick(T info);

        /**
         * Sent for taps on a store banner or a template group image.
         */
        void onItemClick(T info);

        /**
         * Sent from bindViewHolder after each row is filled, again on every rebind of a recycled
         * row.
         */
        void onItemBound(T info);
    }
}
