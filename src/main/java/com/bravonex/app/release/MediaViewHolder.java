/*
 * Holds the shared base for grid-cell holders and the item types they show. The constructor
 * derives a thumbnail decode size from the screen size, and subclasses assign the public view
 * fields and fill them in bind.
 */
package com.bravonex.app.release;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.baselib.view.IconFontTextView;

public abstract class MediaViewHolder extends RecyclerView.ViewHolder {
    public abstract void bind(com.bumptech.glide.RequestManager glide,
                              MediaItem item, View.OnClickListener listener, int index, boolean loadImage);

    /**
     * EmptyItem and PlaceholderItem both use an empty path. Only PlaceholderItem sets the
     * placeholder flag.
     */
    public static class EmptyItem extends MediaItem {

        public EmptyItem() {
            super("");
        }

    }

    public static class PlaceholderItem extends MediaItem {

        public PlaceholderItem() {
            super("");

            placeholder = true;
        }

    }

    public static class MediaItem extends BaseItem2 {
        public String path;
        public String title;
        public String description;
        public String tag;
        public String info;
        public String detail;
        public String extraInfo;
        public int selectedCount = 0;
        public String subtitle;
        public Boolean placeholder = false;

        public MediaItem(String path) {
            this.path = path;
        }
    }
    public static class BaseItem2 {
    }

    protected int itemWidth;
    protected int itemHeight;

    /**
     * Each dimension is the screen size divided by MediaInfoCache.DEFAULT_CAPACITY using integer
     * division. For example, with a divisor of 4 a 1080 by 1920 screen gives 270 by 480.
     */
    public MediaViewHolder(View itemView) {
        super(itemView);
        kotlin.Pair<Integer, Integer> s = MediaInfoCache.Companion.getInstance().getScreenSize(itemView.getContext());
        itemWidth = s.getFirst()/MediaInfoCache.DEFAULT_CAPACITY;
        itemHeight = s.getSecond()/MediaInfoCache.DEFAULT_CAPACITY;
    }

    public MediaViewHolder.MediaItem item;

    public ImageView imageView;

    public TextView timeText;

    public ImageView checkedBg;

    public View previewButton;

    public TextView selectCountView;

    public View removeIconView;

    public IconFontTextView iconText;

    public TextView resolutionText;
}
