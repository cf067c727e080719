/*
 * Base for store list holders: the constructor keeps the row view and calls initViews, subclasses
 * fill the row in bind, and loadImage draws a remote image through Glide.
 */
package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.baselib.imageload.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private View root;

    /**
     * Called from this constructor before the subclass constructor body and field initializers
     * run, so fields set here must have no initializer.
     */
    protected abstract void initViews(View view);

    public abstract void bind(BaseResourcesInfo info, String url, View.OnClickListener listener);

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Must be set before initViews, because findViewById reads root.
        root = itemView;
        initViews(itemView);
    }

    public View findViewById(int viewId) {
        return root.findViewById(viewId);
    }

    public void loadImage(ImageView imageView, String imagePath) {
        if (!TextUtils.isEmpty(imagePath) && imageView != null) {
            RequestBuilder glideRequest = (RequestBuilder) Glide.with(root.getContext()).load(imagePath).diskCacheStrategy(DiskCacheStrategy.DATA);
            ((RequestBuilder)((RequestBuilder)glideRequest.apply(ImageLoadOptions.getDefaultOptions())).centerCrop()).into(imageView);
        }
    }

}
