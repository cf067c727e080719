/*
 * Holds the four views of one preview cell, looked up once when the holder is built.
 */
package com.bravonex.app.release.layoutpreview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.baselib.util.RemoteConfig;

public class LayoutPreviewViewHolder extends RecyclerView.ViewHolder {
    private TextView moreButton;
    private ImageView placeholderView;
    private ImageView premiumTagView;
    private View previewItem;

    public LayoutPreviewViewHolder(@NonNull View itemView) {
        super(itemView);
        placeholderView = itemView.findViewById(R.id.preview_placeholder);
        previewItem = itemView.findViewById(R.id.preview_item);
        premiumTagView = itemView.findViewById(R.id.premium_tag);
        moreButton = itemView.findViewById(R.id.more_btn);
    }

    public ImageView getPlaceholderView() {
        return placeholderView;
    }

    public View getPreviewItem() {
        return previewItem;
    }

    /**
     * Sets the tag image on every call from the current RemoteConfig switch, so a changed switch
     * takes effect on the next bind.
     */
    public View getPremiumTagView() {
        if (RemoteConfig.INSTANCE.getLayoutIconSwitch()) {
            premiumTagView.setImageResource(R.drawable.layout_try);
        } else {
            premiumTagView.setImageResource(R.drawable.premium_tag);
        }
        return premiumTagView;
    }

    public View getMoreButton() {
        return moreButton;
    }
}
