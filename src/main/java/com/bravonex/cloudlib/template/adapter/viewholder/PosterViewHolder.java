/*
 * Binds a poster tile that shows a premium flag, a price button or a downloaded label. resizeItem
 * must run before bindInfo, because loadPicture asks Glide for a bitmap of the stored
 * picWidth×picHeight. bindInfo tags the image group with the camera icon visibility value,
 * attaches the click listener and starts the load. bindOptionsButton is called separately to show
 * the options button, tag it with the position and widen its touch area.
 */
package com.bravonex.cloudlib.template.adapter.viewholder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

public class PosterViewHolder extends BaseTemplateViewHolder {
    public View imageGroup;
    public TextView priceText;
    private TextView descriptionText;

    private View textGroup;
    private View premiumBtnLayout;
    private TextView premiumIcon;
    private TextView titleText;

    /**
     * Target bitmap size, set by resizeItem or the setters and read by loadPicture. Both are 0
     * until one of those runs.
     */
    public int picWidth;
    public int picHeight;

    public PosterViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        imageGroup = itemView.findViewById(R.id.template_image_group);
        image = (ImageView) itemView.findViewById(R.id.template_pic);
        premiumBtnLayout = itemView.findViewById(R.id.premium_btn_layout);
        premiumIcon = (TextView) itemView.findViewById(R.id.template_premium_icon);
        priceText = (TextView) itemView.findViewById(R.id.template_price);
        placeHolder = itemView.findViewById(R.id.place_holder);
        optionsButton = (IconFontTextView) itemView.findViewById(R.id.template_options_btn);
        downloadedText = (TextView) itemView.findViewById(R.id.template_downloaded);

        textGroup = itemView.findViewById(R.id.text_group);
        titleText = (TextView) itemView.findViewById(R.id.poster_title);
        descriptionText = (TextView) itemView.findViewById(R.id.poster_description);
        premiumFlag = itemView.findViewById(R.id.poster_premium_flag);
    }

    public void bindInfo(BaseResourcesInfo baseInfo, int cameraIconVisibility, String url, View.OnClickListener clickListener) {
        // Null or any other type leaves the views untouched.
        if (baseInfo == null || !(baseInfo instanceof TemplateInfo)) {
            return;
        }

        TemplateInfo info = (TemplateInfo) baseInfo;

        //Show premium flag, price button or downloaded label
        if (IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(info)) {
            premiumBtnLayout.setVisibility(View.GONE);
            downloadedText.setVisibility(View.GONE);
            premiumFlag.setVisibility(View.VISIBLE);
        } else {
            boolean isDownloaded = TemplateManager.getInstance().isDownloaded(info);
            // The && binds tighter than the ||. A downloaded template hides both price and label.
            // A paid, non-free one that is not downloaded shows the label and hides the price.
            // Every other case shows the price button.
            if (isDownloaded || ResourceLockUtils.isIapResource(info) && !ResourceLockUtils.isFreeResource(info)) {
                premiumBtnLayout.setVisibility(View.GONE);
                downloadedText.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
            } else {
                downloadedText.setVisibility(View.GONE);
                premiumBtnLayout.setVisibility(View.VISIBLE);
                priceText.setVisibility(View.VISIBLE);
                premiumIcon.setVisibility(View.VISIBLE);
            }
        }

        //Bind tag and OnClickListener
        imageGroup.setTag(cameraIconVisibility);
        imageGroup.setOnClickListener(clickListener);

        //Load picture
        loadPicture(image, url);
    }

    public void loadPicture(ImageView imageView, String url) {
        // Uses the application context, so the request follows the application's lifecycle rather
        // than this view's. It caches the original data and center-crops to the stored size.
        Glide.with(TheApplication.getAppContext())
                .asBitmap()
                .load(url)
                .override(picWidth, picHeight)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false keeps Glide's usual failure handling, and the
                        // placeholder stays visible.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Hides the placeholder once the bitmap is ready. Glide still sets the
                        // bitmap into the view.
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Height follows the source aspect ratio and falls back to a square when either dimension is
     * not positive. For example, 468 wide with a 900x600 source gives 312.
     */
    public void resizeItem(BaseResourcesInfo baseInfo, int itemWidth) {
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

        // Changes the image's existing params in place and records the size for loadPicture.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        setPicHeight(itemHeight);
        setPicWidth(itemWidth);
    }

    public void bindOptionsButton(int position, Rect optionsButtonHitRect, View.OnClickListener clickListener) {
        // The rect is in the parent's coordinates. A null rect leaves any earlier delegate in
        // place.
        if (optionsButtonHitRect != null) {
            ((View) optionsButton.getParent()).setTouchDelegate(new TouchDelegate(optionsButtonHitRect, optionsButton));
        }
        // The position tag lets the shared listener know which row's options were tapped.
        optionsButton.setTag(position);
        optionsButton.setOnClickListener(clickListener);
        optionsButton.setVisibility(View.VISIBLE);
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }
}
