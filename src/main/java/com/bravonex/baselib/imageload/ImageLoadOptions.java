/*
 * Exposes the image package's default Glide request options under this package's name.
 */
package com.bravonex.baselib.imageload;

import com.bumptech.glide.request.RequestOptions;

public class ImageLoadOptions {
    public static RequestOptions getDefaultOptions() {
        return com.bravonex.baselib.image.ImageLoadOptions.getDefaultOptions();
    }
}
