/*
 * Binds one store banner entry to its row views. The resource is stored as the tag of the banner
 * image and of both action buttons, so the single shared click listener can tell which resource
 * was tapped. The new badge and the get/downloaded button pair are recomputed on every bind, and
 * the image is then loaded through the base holder.
 */
package com.bravonex.app.store.ui.holder;

import android.view.View;
import android.widget.ImageView;

import com.bravonex.app.R;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.baselib.resources.BaseResourcesInfo;

public class BannerItemHolder extends BaseViewHolder {

    private ImageView bannerImage;
    private View newIconContainer;
    private View itemButton;
    private View downloadedButton;

    public BannerItemHolder(View rootView) {
        super(rootView);
    }

    @Override
    protected void initViews(View rootView) {
        bannerImage = (ImageView)findViewById(R.id.store_item_banner);
        newIconContainer = findViewById(R.id.store_new_icon_container);
        itemButton = findViewById(R.id.store_item_btn);
        downloadedButton = findViewById(R.id.store_downloaded_btn);
    }

    @Override
    public void bind(BaseResourcesInfo bannerResource, String path, View.OnClickListener listener) {
        // A null resource leaves the row exactly as its previous bind left it, including the old
        // tags and listeners.
        if(bannerResource == null)
            return;
        bannerImage.setTag(bannerResource);
        bannerImage.setOnClickListener(listener);
        // The casts assume the resource is a ResourceRepository; any other
        // type throws ClassCastException.
        if (ResourceInfoHelper.isNewResource((ResourceRepository)bannerResource)) {
            newIconContainer.setVisibility(View.VISIBLE);
        } else {
            newIconContainer.setVisibility(View.GONE);
        }
        itemButton.setTag(bannerResource);
        itemButton.setOnClickListener(listener);
        downloadedButton.setTag(bannerResource);
        downloadedButton.setOnClickListener(listener);
        // Exactly one of the two buttons is visible after this branch, so a recycled row never
        // shows both.
        if(ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) bannerResource)) {
            itemButton.setVisibility(View.GONE);
            downloadedButton.setVisibility(View.VISIBLE);
        } else {
            itemButton.setVisibility(View.VISIBLE);
            downloadedButton.setVisibility(View.GONE);
        }
        loadImage(bannerImage, path);
    }
}
