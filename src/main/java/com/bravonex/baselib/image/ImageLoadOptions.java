/*
 * Builds the grey placeholder and the Glide request options that image loads share. The other
 * getters are aliases of placeholder() and getDefaultOptions(), and every call returns a new
 * object.
 */
package com.bravonex.baselib.image;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoadOptions {
    public static final int PLACEHOLDER_COLOR = 0xFFE8E8E8;

    /**
     * Each call makes a new ColorDrawable, so one view changing its bounds or alpha leaves the
     * other placeholders alone.
     */
    public static Drawable placeholder() {
        return new ColorDrawable(PLACEHOLDER_COLOR);
    }

    public static Drawable getPlaceholder() {
        return placeholder();
    }

    public static Drawable getDefaultDrawable() {
        return placeholder();
    }

    public static Drawable defaultPlaceholder() {
        return placeholder();
    }

    public static RequestOptions getDefaultOptions() {
        // The same grey fills both the loading and the failed state. RESOURCE keeps only the
        // decoded, transformed result in the disk cache, not the source data.
        return new RequestOptions().placeholder(placeholder()).error(placeholder())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
    }

    public static RequestOptions getDefault() {
        return getDefaultOptions();
    }

    public static RequestOptions thumbnailOption() {
        // This starts from a fresh default object, so adding no-animation and centre-crop here
        // never changes what getDefaultOptions hands to others.
        return getDefaultOptions().dontAnimate().centerCrop();
    }
}
