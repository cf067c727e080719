/*
 * Shows one template poster with a preview image. Over the image it shows either a price with a
 * premium icon, a downloaded label, or a crown flag. bind works out whether the template is locked
 * and, if so, whether the current purchase state still grants access. A locked, inaccessible
 * template for a paid user is treated as not downloaded, so its price shows. The image request
 * uses the width and height stored by setSize, and the bound template reaches the shared click
 * listener as the image group's tag.
 */
package com.bravonex.app.store.ui.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

public class TemplatePosterHolder extends BaseViewHolder {

    private View imageGroup;
    private ImageView picture;
    private View premiumIcon;
    private TextView priceText;
    private TextView downloadedText;
    private View placeHolder;

    private View textGroup;
    private TextView titleText;
    private TextView descriptionText;
    private View premiumFlag;

    private int width;
    private int height;

    public TemplatePosterHolder(View rootView) {
        super(rootView);
    }

    @Override
    protected void initViews(View rootView) {
        imageGroup = rootView.findViewById(R.id.template_image_group);
        picture = (ImageView)rootView.findViewById(R.id.template_pic);
        premiumIcon = rootView.findViewById(R.id.template_premium_icon);
        priceText = (TextView)rootView.findViewById(R.id.template_price);
        downloadedText = (TextView)rootView.findViewById(R.id.template_downloaded);
        placeHolder = rootView.findViewById(R.id.place_holder);

        textGroup = rootView.findViewById(R.id.text_group);
        titleText = (TextView)rootView.findViewById(R.id.poster_title);
        descriptionText = (TextView)rootView.findViewById(R.id.poster_description);
        premiumFlag = rootView.findViewById(R.id.poster_premium_flag);
    }

    @Override
    public void bind(BaseResourcesInfo infoData, String path, View.OnClickListener listener) {
        // Anything other than a TemplateInfo, including null, is ignored and leaves the views as
        // last bound.
        if(infoData != null && infoData instanceof TemplateInfo) {
            TemplateInfo tempInfo = (TemplateInfo) infoData;
            // The premium icon is reset first because only the locked, inaccessible branch turns
            // it back on.
            premiumIcon.setVisibility(View.GONE);
            IabPurchaseState premiumState = PurchaseStatusLiveData.getInstance().getValue();
            IabManager.PremiumPayInfo premiumInfo = IabManager.getInstance().getPremiumPayInfo();
            boolean isPremiumFree = false;
            boolean boolDownloaded = TemplateManager.getInstance().isDownloaded(tempInfo);
            // A template counts as locked when it is an in-app purchase item or its lock state
            // equals 3.
            boolean isLocked = ResourceLockUtils.isIapResource(infoData) || infoData.getLockState() == 3;
            if (isLocked) {
                // Access is decided from the live purchase status and the premium pay info read
                // just above.
                isPremiumFree = ResourceLockUtils.isAccessible(infoData, premiumState, premiumInfo);
                // locked and not accessible: show the price instead of the downloaded state
                if(!isPremiumFree && premiumInfo.isPaid() ) {
                    boolDownloaded = false;
                }
            }
            // There are four outcomes. Downloaded hides both price and label, adding the crown for
            // premium users. Locked and inaccessible shows the price and premium icon. Otherwise a
            // premium user on a crowned template sees only the crown, and everyone else sees the
            // downloaded-text view.
            if (boolDownloaded) {
                if(IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(infoData)) {
                    if(premiumFlag != null)
                        premiumFlag.setVisibility(View.VISIBLE);
                }
                priceText.setVisibility(View.GONE);
                downloadedText.setVisibility(View.GONE);
            } else {
                if (isLocked && !isPremiumFree) {
                    downloadedText.setVisibility(View.GONE);
                    priceText.setVisibility(View.VISIBLE);
                    premiumIcon.setVisibility(View.VISIBLE);
                } else {
                    if(IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(infoData)) {
                        if(premiumFlag != null)
                            premiumFlag.setVisibility(View.VISIBLE);
                        priceText.setVisibility(View.GONE);
                        downloadedText.setVisibility(View.GONE);
                    } else {
                        priceText.setVisibility(View.GONE);
                        downloadedText.setVisibility(View.VISIBLE);
                    }
                }
            }
            imageGroup.setTag(tempInfo);
            imageGroup.setOnClickListener(listener);
            // The placeholder stays until Glide reports the bitmap ready; onLoadFailed keeps it
            // visible.
            placeHolder.setVisibility(View.VISIBLE);
            loadImage(picture, path);
        }
    }

    @Override
    public void loadImage(ImageView view, String path) {
        // The request is sized from setSize's stored width and height, caches source data on disk
        // and center crops. Both callbacks return false, so Glide still updates the target itself.
        Glide.with(TheApplication.getAppContext()).asBitmap().load(path).override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().apply(ImageLoadOptions.getDefaultOptions()).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                if (placeHolder != null) {
                    placeHolder.setVisibility(View.VISIBLE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                if (placeHolder != null) {
                    placeHolder.setVisibility(View.GONE);
                }
                return false;
            }
        }).into(view);
    }

    public void setSize(BaseResourcesInfo info, int width) {
        if(info instanceof TemplateInfo) {
            TemplateInfo tempInfo = (TemplateInfo) info;
            int w = tempInfo.getWidth();
            int h = tempInfo.getHeight();
            int height;
            // Height keeps the template's aspect ratio: width 200 with a 400 by 300 template gives
            // round(200 * 300 / 400) = 150. Without positive dimensions the image is square.
            if (w > 0 && h > 0) {
                height = Math.round(((float) width * h) / w);
            } else {
                height = width;
            }
            // The picture's existing params object is edited in place, and the stored width and
            // height feed the next loadImage call.
            ViewGroup.LayoutParams params = picture.getLayoutParams();
            params.width = width;
            params.height = height;
            setHeight(height);
            setWidth(width);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
