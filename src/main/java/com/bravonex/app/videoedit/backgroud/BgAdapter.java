/*
 * Shows a list of background choices in a horizontal strip and reports taps through a Callback.
 * Items use two view types: a ColorItem is type 1 and gets the color layout, and every other kind
 * is type 2 and gets the image layout; createHolder and bindHolder both branch on that number.
 * Image-like items load square thumbnails through Glide. Every tap goes through applySelection,
 * which calls the callback method for the item's kind, then onSelectionChanged, and then marks the
 * item selected and redraws the list.
 */
package com.bravonex.app.videoedit.backgroud;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.videoedit.backgroud.model.BgItem;
import com.bravonex.app.videoedit.backgroud.model.ColorItem;
import com.bravonex.app.videoedit.backgroud.model.ImageItem;
import com.bravonex.app.videoedit.backgroud.model.PresetItem;
import com.bravonex.app.videoedit.backgroud.model.ResourceItem;
import com.bravonex.baselib.common.BaseViewHolder;

import java.util.List;

public class BgAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The owning page holds the same list and toggles selected flags on these objects; a null list
     * shows zero rows.
     */
    private List<BgItem> items;
    /**
     * Pixel size of the cloudlib_dp58 dimension, read once and used as both width and height when
     * Glide resizes thumbnails.
     */
    private int thumbnailSize;
    private Callback callback;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BgAdapter(Context context, List<BgItem> items, Callback callback) {
        this.context = context;
        this.items = items;
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.cloudlib_dp58);
        this.callback = callback;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        // 1 matches the value getItemViewType returns for a ColorItem; any other type gets the
        // image layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bg_color_item_view, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bg_item_view, parent, false);
        }

        return new BaseViewHolder(view);
    }

    public void bindHolder(BaseViewHolder holder, int position) {

        BgItem item = items.get(position);
        // A null entry leaves the recycled view as it was.
        if (item == null) {
            return;
        }

        if (holder.getItemViewType() == 1) {
            bindColorItem(holder, item);
        } else {
            bindImageItem(holder, item);
        }

    }

    @Override
    public int getItemViewType(int position) {
        BgItem item = items.get(position);
        // A null entry falls to 2, because instanceof is false for null.
        if (item instanceof ColorItem) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void bindColorItem(BaseViewHolder holder, final BgItem item) {

        ImageView colorView = (ImageView) holder.getView(R.id.bg_color_view);
        ImageView selectView = (ImageView) holder.getView(R.id.bg_color_selected);

        // Only the colors and visibility depend on the item type; the click listener is set for
        // any item.
        if (item instanceof ColorItem) {
            ColorItem colorItem = (ColorItem) item;
            // Pure black is drawn from the bg_black drawable on both views instead of as a flat
            // color.
            if (colorItem.getColor() == Color.BLACK) {
                colorView.setBackgroundResource(R.drawable.bg_black);
                selectView.setBackgroundResource(R.drawable.bg_black);
            } else {
                colorView.setBackgroundColor(colorItem.getColor());
                selectView.setBackgroundColor(colorItem.getColor());
            }

            // Exactly one of the two views shows: the plain swatch when unselected, the selected
            // view when selected.
            colorView.setVisibility(item.isSelected() ? View.INVISIBLE : View.VISIBLE);
            selectView.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        // Only the swatch takes clicks, and it is invisible while selected, so tapping a selected
        // color does not run applySelection again.
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelection(item);
            }
        });
    }

    private void bindImageItem(BaseViewHolder holder, final BgItem item) {
        ImageView imageView = (ImageView) holder.getView(R.id.bg_image_view);
        ImageView selectView = (ImageView) holder.getView(R.id.bg_color_selected);;
        View group = holder.getView(R.id.bg_group);

        if (item instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) item;
            // DiskCacheStrategy.RESOURCE caches the resized bitmap, so later binds reuse the
            // thumbnail-size result.
            Glide.with(context)
                    .asBitmap()
                    .load(imageItem.getThumbnailPath())
                    .override(thumbnailSize, thumbnailSize)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.icon_sticker_default)
                    .error(R.drawable.icon_sticker_default)
                    .into(imageView);
        } else if (item instanceof ResourceItem) {
            ResourceItem resourceItem = (ResourceItem)item;
            Glide.with(context)
                    .asBitmap()
                    .load(resourceItem.getPreviewUrl())
                    .override(thumbnailSize, thumbnailSize)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.icon_sticker_default)
                    .error(R.drawable.icon_sticker_default)
                    .into(imageView);
        } else if (item instanceof PresetItem) {
            PresetItem presetItem = (PresetItem)item;
            // boxed so the resource id is loaded rather than taken as a placeholder
            Glide.with(context)
                    .asBitmap()
                    .load(Integer.valueOf(presetItem.getValue()))
                    .override(thumbnailSize, thumbnailSize)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.icon_sticker_default)
                    .error(R.drawable.icon_sticker_default)
                    .into(imageView);
        }

        // GONE here, unlike INVISIBLE in the color layout, so the hidden selection view takes no
        // space.
        selectView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        group.setOnClickListener(v -> onItemClick(item, v));
    }

    private void onItemClick(final BgItem item, View view) {
        applySelection(item);
    }

    /**
     * With no callback, a tap neither notifies anyone nor sets the selected flag.
     */
    private void applySelection(BgItem item) {
        if (item == null || callback == null) {
            return;
        }

        if (item instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) item;
            // This is the fallback when the id is not a decimal integer: an id of 12 sends 12, and
            // a non-numeric id sends -1 after printing the stack trace.
            int id = -1;
            try{
                id = Integer.valueOf(imageItem.getId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            callback.onFileSelected(id, imageItem.getPath());
        } else if (item instanceof PresetItem) {
            PresetItem presetItem = (PresetItem) item;
            // Sends the preset's group and its list index, not its stored resource id.
            callback.onResourceSelected(presetItem.getGroup(), presetItem.getIndex());
        } else if (item instanceof ColorItem) {
            callback.onColorSelected(((ColorItem) item).getColor());
        } else if (item instanceof ResourceItem) {
            callback.onInfoSelected(((ResourceItem)item).getInfo());
        }

        // Runs before this item's flag is set; this method does not clear the flags of other
        // items.
        callback.onSelectionChanged();
        item.setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Receives the adapter's tap events. This adapter calls only onColorSelected, onFileSelected,
     * onResourceSelected, onInfoSelected and onSelectionChanged.
     */
    public interface Callback {
        void onSelectionCleared();
        void onColorSelected(int color);
        void onFileSelected(int resId, String path);
        /**
         * When called from applySelection, value carries the item's list index.
         */
        void onResourceSelected(int group, int value);
        boolean hasPermission();
        void onPreviewClicked();
        void onRefresh();
        void onSelectionChanged();
        void onPageReady();
        void onInfoSelected(BackgroundResourcesInfo info);
    }
}
