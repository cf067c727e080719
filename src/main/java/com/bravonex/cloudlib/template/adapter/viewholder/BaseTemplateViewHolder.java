/*
 * Base holder for template rows. Its constructor calls the abstract findViews, so each subclass
 * fills the shared public view fields while the super constructor is still running. Any field
 * initializer a subclass declares would run after that and overwrite what findViews set. loadImage
 * fetches the template's image URL with Glide into image: the placeholder is shown if the load
 * fails and hidden once it succeeds.
 */
package com.bravonex.cloudlib.template.adapter.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.template.TemplateInfo;

public abstract class BaseTemplateViewHolder extends RecyclerView.ViewHolder {
    /**
     * These fields stay null unless a subclass's findViews assigns them. TitleViewHolder assigns
     * none of them, so loadImage cannot be used on it.
     */
    public ImageView image;
    public IconFontTextView optionsButton;
    public TextView downloadedText;
    public View premiumFlag;
    public View placeHolder;

    public BaseTemplateViewHolder(View itemView) {
        super(itemView);
        // Runs before any subclass constructor body, so the subclass's findViews must not depend
        // on its own constructor state.
        findViews(itemView);
    }

    protected abstract void findViews(View itemView);

    public void loadImage(TemplateInfo info, int picWidth, int picHeight) {
        if (itemView.getContext() == null) {
            return;
        }
        // Applies the shared default options, then center-crops to picWidth×picHeight. The
        // original source data is cached on disk.
        Glide.with(itemView.getContext()).load(info.getImageUrl()).apply(ImageLoadOptions.getDefaultOptions())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(picWidth, picHeight)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> iTarget,
                                                boolean b) {
                        // A failed load leaves the placeholder showing in place of the picture.
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> iTarget,
                                                   DataSource dataSource, boolean b) {
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.GONE);
                        }
                        // Returning false lets Glide set the drawable into image.
                        return false;
                    }
                })
                .into(image);
    }
}
