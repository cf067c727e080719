/*
 * Fills one grid cell from a MediaViewHolder.MediaItem. The constructor finds the cell's child
 * views and bind() stores the item, tags views with the adapter index and shows or hides the
 * duration, selection and preview controls. It then loads the thumbnail with Glide, unless told
 * not to. Loads from a URL, a local image file or a local video file each take their own branch,
 * and any failure is logged to Crashlytics with a distinct marker. The item field set in bind() is
 * read again later by the Glide callbacks, so they see whichever item the holder holds when they
 * fire.
 */
package com.bravonex.app.release;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.app.videogrid.VideoBasicInfo;
import com.bravonex.videolib.util.VideoLimits;

import java.io.File;

/**
 * The view fields are declared in MediaViewHolder; this subclass only assigns them from the
 * grid-cell layout and fills them in bind.
 */
public class ImageGridViewHolder extends MediaViewHolder {

    /**
     * Each field is looked up once here, and CENTER_CROP is set once, so every later bind only
     * changes visibility, text and tags.
     */
    public ImageGridViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.grid_image);
        previewButton = itemView.findViewById(R.id.btn_preview);
        checkedBg = (ImageView) itemView.findViewById(R.id.item_checked_bg);
        timeText = (TextView) itemView.findViewById(R.id.time);
        selectCountView = (TextView) itemView.findViewById(R.id.select_count);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        removeIconView = itemView.findViewById(R.id.remove_icon);
        resolutionText = (TextView) itemView.findViewById(R.id.tvResolution);
    }

    /**
     * The image's layout params must be MarginLayoutParams or the cast throws. The overlay gets
     * fresh RelativeLayout params of the same square size, which drops any margins or rules it
     * had. Glide still decodes at itemWidth by itemHeight, not at this size.
     */
    public void setThumbSize(int size) {
        ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        marginParam.width = size;
        marginParam.height = size;
        imageView.setLayoutParams(marginParam);
        checkedBg.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
    }

    /**
     * The index tag on itemView, the preview button and the remove icon lets one shared listener
     * tell both the position and the control that was tapped. All of them are rewritten on every
     * bind because recycled holders keep old tags.
     */
    @Override
    public void bind(RequestManager glide, MediaItem item, View.OnClickListener listener, int index, boolean loadImage) {
        this.item = item;
        itemView.setTag(index);
        itemView.setOnClickListener(listener);

        // A duration is shown only for paths BitmapPool.isVideo accepts, and it relies on
        // MediaInfoCache returning info for that path.
        if(BitmapPool.isVideo(this.item.path)){
            VideoBasicInfo info = MediaInfoCache.Companion.getInstance().getVideoInfo(this.item.path);
            timeText.setVisibility(View.VISIBLE);

            String timeStr = VideoLimits.formatDuration(info.getDuration());
            timeText.setText(timeStr);
        }
        else{
            timeText.setVisibility(View.GONE);
        }

        // A zero or negative selectedCount counts as unselected, so the overlay, count badge and
        // remove icon are hidden and the preview button is shown.
        if(this.item.selectedCount<=0){
            selectCountView.setVisibility(View.GONE);
            checkedBg.setVisibility(View.GONE);
            removeIconView.setVisibility(View.GONE);
            previewButton.setVisibility(View.VISIBLE);
        }
        else{
            // The count badge and remove icon are shown only when ImageContainer holds more than
            // one image. For example, selectedCount 2 with three images shows "2".
            if(ImageContainer.getInstance().getImageCount() == 1){
                selectCountView.setVisibility(View.GONE);
            }
            else{
                selectCountView.setVisibility(View.VISIBLE);
                selectCountView.setText(String.valueOf(item.selectedCount));
                removeIconView.setVisibility(View.VISIBLE);
            }

            checkedBg.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.GONE);
        }
        previewButton.setClickable(true);
        previewButton.setOnClickListener(listener);
        previewButton.setTag(index);
        removeIconView.setClickable(true);
        removeIconView.setOnClickListener(listener);
        removeIconView.setTag(index);
        // With loadImage false only the overlay and controls are updated, and whatever drawable
        // imageView already holds stays.
        if(!loadImage) return;

        // A valid URL is passed to Glide as a string. Other paths are wrapped in a File. Every
        // branch decodes at the cell size and caches only the transformed resource on disk.
        if (URLUtil.isValidUrl(this.item.path)) {
            glide
                    .load(this.item.path)
                    .dontAnimate()
                    .override(itemWidth, itemHeight)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.failed)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Glide may pass a null exception, so its message is logged only when
                            // one exists. Returning false lets Glide still show the error
                            // drawable.
                            if (e != null) {
                                CrashlyticsUtils.log(e.getMessage());
                            }

                            // The markers #4, #5 and #6 tell apart the URL, local image and local
                            // video branches in crash reports.
                            CrashlyticsUtils.logException(new Exception("#4, ImageSelectorGridViewHolder, onLoadFailed, path = "+ImageGridViewHolder.this.item.path));
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).centerCrop()
                    .into(imageView);
        } else {
            // A local path that is not a video loads as a plain image file. Its callbacks change
            // nothing on success.
            if(!BitmapPool.isVideo(item.path)){
                glide
                        .load(new File(this.item.path))
                        .dontAnimate()
                        .override(itemWidth, itemHeight)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.default_picture)
                        .centerCrop()
                        .error(R.drawable.failed)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (e != null) {
                                    CrashlyticsUtils.log(e.getMessage());
                                }

                                CrashlyticsUtils.logException(new Exception("#5, ImageSelectorGridViewHolder, onLoadFailed, path = "+ImageGridViewHolder.this.item.path));
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageView);
            }else {
                // A local video file is handed to Glide the same way, and only this branch does
                // extra work once the frame is ready.
                glide
                        .load(new File(this.item.path))
                        .dontAnimate()
                        .override(itemWidth, itemHeight)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.default_picture)
                        .error(R.drawable.failed)
                        .centerCrop()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (e != null) {
                                    CrashlyticsUtils.log(e.getMessage());
                                }

                                CrashlyticsUtils.logException(new Exception("#6, ImageSelectorGridViewHolder, onLoadFailed, path = "+ImageGridViewHolder.this.item.path));
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // refresh the duration once the video frame has loaded
                                VideoBasicInfo info = MediaInfoCache.Companion.getInstance().getVideoInfo(ImageGridViewHolder.this.item.path);
                                String timeStr = VideoLimits.formatDuration(info.getDuration());
                                timeText.setText(timeStr);
                                // Returning false leaves it to Glide to put the frame into
                                // imageView.
                                return false;
                            }
                        })
                        .into(imageView);
            }
        }
    }
}
