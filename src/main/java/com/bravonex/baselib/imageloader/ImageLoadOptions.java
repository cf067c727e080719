/*
 * Forwards to the image package's ImageLoadOptions for the grey placeholder and the default Glide
 * options, so callers of this package get the same values.
 */
package com.bravonex.baselib.imageloader;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestOptions;

public class ImageLoadOptions {
    public static Drawable getDefaultPlaceholder() {
        return com.bravonex.baselib.image.ImageLoadOptions.placeholder();
    }

    public static RequestOptions defaultOptions() {
        return com.bravonex.baselib.image.ImageLoadOptions.getDefaultOptions();
    }
}
