/*
 * Shows a list of templates as RecyclerView tiles, each half the screen wide, with the picture
 * loaded by Glide. The list is copied once in the constructor, and every view type gets the same
 * inflated layout and ItemViewHolder. Binding runs onBindViewHolder, then bindItemViewHolder, then
 * resizeItem, then bindInfo. resizeItem must run first because it stores the pixel size that
 * loadPicture passes to Glide. The shared click listener finds the clicked TemplateInfo in the
 * image group's tag.
 */
package com.bravonex.cloudlib.template.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.DeviceUtils;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter {
    /**
     * Screen-to-item width ratio used only in the constructor, roughly 2.04. For example, a 1080
     * px screen gives itemWidth 1080 / 2.04 = 530.
     */
    private float ratio = 1080f / 530f;

    /**
     * Holds its own copy of the caller's list, so later changes to that list are not seen here. A
     * null list makes addAll throw.
     */
    private List<TemplateInfo> items = new ArrayList<>();
    private LayoutInflater inflater;

    private View.OnClickListener clickListener;

    protected int screenWidth;
    protected int itemWidth;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder is the only factory and always returns an
        // ItemViewHolder.
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public TemplateAdapter(Context context, List<TemplateInfo> list, View.OnClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.items.addAll(list);
        this.clickListener = clickListener;
        this.screenWidth = DeviceUtils.getScreenWidth(context);
        this.itemWidth = Math.round(screenWidth / ratio);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored. attachToRoot is false so that RecyclerView attaches the view itself
        // while parent still supplies layout params.
        View view = inflater.inflate(R.layout.cloudlib_template_infos_list, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        return holder;
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        TemplateInfo info = getItem(position);
        // Width is half the screen minus 1.5 times 16 dp, which leaves room for three 16 dp gaps
        // around two columns. At 1080 px and a density of 3: 540 - 48*3/2 = 468. Resizing comes
        // before bindInfo because loadPicture reads the size stored here.
        holder.resizeItem(info, screenWidth / 2 - UIUtils.dpToPx(TheApplication.getAppContext().getResources(), 16) * 3 / 2);
        holder.bindInfo(info, info.getImageUrl(), clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public TemplateInfo getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Looks up its child views once. resizeItem fills picWidth and picHeight, and the later
     * loadPicture call reads them.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private View imageGroup;
        private ImageView picture;
        private TextView downloadedText;
        private View placeHolder;

        private int picWidth;
        private int picHeight;

        public ItemViewHolder(View itemView) {
            super(itemView);
            findViews();
        }

        private void findViews() {
            imageGroup = itemView.findViewById(R.id.template_image_group);
            picture = (ImageView) itemView.findViewById(R.id.template_pic);
            downloadedText = (TextView) itemView.findViewById(R.id.template_downloaded);
            placeHolder = itemView.findViewById(R.id.place_holder);
        }

        public void bindInfo(BaseResourcesInfo baseInfo, String url, View.OnClickListener clickListener){
            // Anything other than a TemplateInfo, including null, leaves the views as they were.
            if (baseInfo == null || !(baseInfo instanceof TemplateInfo)){
                return;
            }
            TemplateInfo info = (TemplateInfo) baseInfo;
            //gone downloadedText
            downloadedText.setVisibility(View.GONE);

            //Bind info and OnClickListener
            imageGroup.setTag(info);
            imageGroup.setOnClickListener(clickListener);

            //Load picture
            placeHolder.setVisibility(View.VISIBLE);
            loadPicture(picture, url);
        }

        public void loadPicture(ImageView imageView, String url) {
            // Skips the Glide request when no context is available.
            if (itemView.getContext() == null) {
                return;
            }
            // Decodes a Bitmap at the size set by resizeItem. DiskCacheStrategy.DATA caches the
            // original downloaded data rather than the resized result.
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(url)
                    .override(picWidth, picHeight)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .apply(ImageLoadOptions.getDefaultOptions())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its usual failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Hides the placeholder once the bitmap is ready. Returning false lets
                            // Glide still place the bitmap into the ImageView.
                            if (placeHolder != null) {
                                placeHolder.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        }

        /**
         * Height follows the source aspect ratio and falls back to a square when either source
         * dimension is not positive. For example, width 468 with a 600x900 source gives
         * 468*900/600 = 702.
         */
        public void resizeItem(BaseResourcesInfo baseInfo, int itemWidth){
            if (!(baseInfo instanceof TemplateInfo)) {
                return;
            }
            TemplateInfo info = (TemplateInfo) baseInfo;

            int itemHeight = itemWidth;
            int originalWidth = info.getWidth();
            int originalHeight = info.getHeight();

            if (originalWidth > 0 && originalHeight > 0) {
                itemHeight = Math.round((float) itemWidth * originalHeight / originalWidth);
            }

            // Edits the params object from inflation in place, so picture must already have layout
            // params.
            ViewGroup.LayoutParams params = picture.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            // Stores the size so that loadPicture requests a bitmap that exactly fits the view.
            setPicHeight(itemHeight);
            setPicWidth(itemWidth);

        }

        public void setPicWidth(int picWidth) {
            this.picWidth = picWidth;
        }

        public void setPicHeight(int picHeight) {
            this.picHeight = picHeight;
        }
    }

}
