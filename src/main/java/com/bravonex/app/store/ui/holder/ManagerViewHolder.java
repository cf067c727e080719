/*
 * Fills one row of the resource manager list from an item and a section code supplied by
 * ManagerAdapter. The section decides whether the group header shows and with which title, whether
 * the whole row is tappable, and whether the button may offer download or always offers remove.
 * Clicks on the row or the button read the item back from the view's tag. They reach
 * ManagerActionListener as open, download or template, depending on whether the resource is
 * already stored locally.
 */
package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.imageload.ImageLoadOptions;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.TemplateInfo;

/**
 * 资源管理界面项ViewHolder
 */

public class ManagerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private View root;

    private View managerGroup;
    private View itemContainer;
    private TextView titleView;
    private ImageView imageView;
    private TextView nameView;
    private TextView detailView;
    private TextView managerButton;

    private ManagerActionListener listener;

    public ManagerViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View root) {
        if (root == null) {
            return;
        }

        this.root         = root;
        this.itemContainer = root.findViewById(R.id.item_container);
        this.managerGroup = root.findViewById(R.id.store_manager_group);
        this.titleView    = (TextView) root.findViewById(R.id.store_manager_title);
        this.imageView    = (ImageView) root.findViewById(R.id.image_view);
        this.nameView     = (TextView) root.findViewById(R.id.name);
        this.detailView   = (TextView) root.findViewById(R.id.detail);
        this.managerButton = (TextView) root.findViewById(R.id.manager_btn);
    }

    /**
     * A null info hides the whole row. A recycled row that is later bound with real data is
     * shown again.
     */
    public void bind(BaseResourcesInfo info, byte section) {
        if(info == null) {
            if (root != null) {
                root.setVisibility(View.GONE);
            }
            return;
        }
        if (root != null) {
            root.setVisibility(View.VISIBLE);
        }

        // Each step below sets or clears its view state on every bind, because a recycled row
        // still carries the previous item's header, tag, listener and button.
        updateGroup(section);

        updateClickable(info, section);
        setName(info);
        setDetail(info);
        updateButton(info, section);
        loadImage(imageView, info.logoUrl);
        updateExtra(info);

    }

    /**
     * Only sections 1, 2 and 6 make the row tappable; other sections clear both tag and listener
     * so a recycled row can't fire with an old item.
     */
    private void updateClickable(BaseResourcesInfo info, byte section) {
        if (1 == section || 2 == section || 6 == section) {
            itemContainer.setTag(info);
            itemContainer.setOnClickListener(this);
        } else {
            itemContainer.setTag(null);
            itemContainer.setOnClickListener(null);
        }
    }

    /**
     * In sections 1, 2, 5 and 6 the button follows local state, showing remove when downloaded and
     * download otherwise; middle-group sections 3 and 4 always show remove.
     */
    private void updateButton(BaseResourcesInfo info, byte section) {
        if (2 == section || 1 == section || 6 == section || 5 == section){
            if (ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) info)) {
                managerButton.setText(R.string.remove_text);
                managerButton.setBackgroundResource(R.drawable.bg_store_manager_item_remove_btn);
                managerButton.setTextColor(TheApplication.getAppContext().getResources().getColor(R.color.cta_primary));
            } else {
                //下载
                managerButton.setText(R.string.detail_dialog_download);
                managerButton.setBackgroundResource(R.drawable.bg_permission_btn_selector);
                managerButton.setTextColor(TheApplication.getAppContext().getResources().getColor(R.color.pg_white));
            }
        } else {
            //移除
            managerButton.setText(R.string.remove_text);
            managerButton.setBackgroundResource(R.drawable.bg_store_manager_item_remove_btn);
            managerButton.setTextColor(TheApplication.getAppContext().getResources().getColor(R.color.cta_primary));
        }
        // The tag lets onClick recover the item and decide again at click time whether to open or
        // download it.
        managerButton.setTag(info);
        managerButton.setOnClickListener(this);
    }

    /**
     * %s prints the float as Float.toString does, so 2.5 becomes "2.5M" and 3.0 becomes "3.0M".
     */
    private void setDetail(BaseResourcesInfo info) {
        float megabytes = StoragePaths.toMb(info.archivesSize);
        String sizeStr = String.format("%sM", megabytes);
        detailView.setText(sizeStr);
    }

    private void updateExtra(BaseResourcesInfo info) {
    }

    private void setName(BaseResourcesInfo info) {
        String displayName = ResourceInfoHelper.getDisplayName((ResourceRepository) info);
        nameView.setText(displayName);
    }

    /**
     * Sections 1, 3 and 5 each start a group and show the header with that group's title.
     */
    private void updateGroup(byte section) {
        // Rows inside a group hide the header.
        if (4 == section || 2 == section || 6 == section) {
            managerGroup.setVisibility(View.GONE);
        } else if (3 == section) {
            managerGroup.setVisibility(View.VISIBLE);
            titleView.setText(R.string.my_item_downloaded);
        } else if (1 == section){
            managerGroup.setVisibility(View.VISIBLE);
            titleView.setText(R.string.my_item_purchased);
        } else if(5 == section) {
            managerGroup.setVisibility(View.VISIBLE);
            titleView.setText(R.string.store_my_purchse_redeemed);
        }
    }

    /**
     * Uses the application context, so the Glide request follows the application's lifecycle
     * rather than a screen's.
     */
    private void loadImage(ImageView imageView, String imagePath) {
        if (!TextUtils.isEmpty(imagePath) && imageView != null) {
            RequestBuilder glideRequest = (RequestBuilder) Glide.with(TheApplication.getAppContext()).load(imagePath).diskCacheStrategy(DiskCacheStrategy.DATA);
            ((RequestBuilder)((RequestBuilder)glideRequest.apply(ImageLoadOptions.getDefaultOptions())).centerCrop()).into(imageView);
        }
    }

    /**
     * The button re-checks local state: stored resources open, and others go to onTemplateClick
     * for templates or onDownloadClick for the rest. A row tap reaches onTemplateClick only for an
     * item not yet stored, and only rows in sections 1, 2 and 6 have a row listener at all.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (R.id.manager_btn == id) {
            BaseResourcesInfo info = (BaseResourcesInfo) v.getTag();
            if (ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) info)) {
                if (listener != null) {
                    listener.onOpenClick(info);
                }
            } else {
                if (listener != null) {
                    if (info instanceof TemplateInfo) {
                        listener.onTemplateClick(info);
                    } else {
                        listener.onDownloadClick(info);
                    }
                }
            }
        } else if (R.id.item_container == id) {
            BaseResourcesInfo info = (BaseResourcesInfo) v.getTag();
            if (info != null && !ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) info)) {
                if (listener != null) {
                    listener.onTemplateClick(info);
                }
            }
        }
    }

    public void setListener(ManagerActionListener listener) {
        this.listener = listener;
    }

    /**
     * 资源管理界面列表项点击监听接口
     */
    public interface ManagerActionListener {
        //打开
        void onOpenClick(BaseResourcesInfo info);
        //下载
        void onDownloadClick(BaseResourcesInfo info);

        // Template点击
        void onTemplateClick(BaseResourcesInfo info);
    }

}
