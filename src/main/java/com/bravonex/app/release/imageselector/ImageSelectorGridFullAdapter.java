/*
 * Adapter used for "tab_all" whose item count is exactly the size of mPics; it binds view type 0
 * as a camera cell whose root click goes to this adapter.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;

import com.bumptech.glide.RequestManager;
import com.bravonex.app.release.MediaViewHolder;

public class ImageSelectorGridFullAdapter extends ImageSelectorAdapter {
    public ImageSelectorGridFullAdapter(Context context, String type, RequestManager requestManager, int columnCount, int layoutStyle) {
        super(context, type, requestManager, columnCount, layoutStyle);
    }

    @Override
    public Object getItem(int position) {
        // Position 0 and positions at or past the size give null; with 5 items only positions 1 to
        // 4 return an item.
        if (position > 0 && position < mPics.size()) {
            return mPics.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mPics.size();
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // The holder for view type 0 must be a CameraViewHolder, or the cast throws
        // ClassCastException.
        if (getItemViewType(position) == 0) { // camera
            ImageSelectorAdapter.CameraViewHolder cameraHolder = (ImageSelectorAdapter.CameraViewHolder) holder;
            cameraHolder.cameraRootLayout.setOnClickListener(this);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
}
