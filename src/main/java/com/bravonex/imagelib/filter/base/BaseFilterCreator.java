/*
 * Shared base for the filter creators. loadThumbnail decodes an image file and center-crops it to
 * a target aspect ratio, and parseFloatOrZero turns optional text values into floats. The default
 * createFilters returns null, so subclasses override it.
 */
package com.bravonex.imagelib.filter.base;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.bravonex.imagelib.bitmap.BitmapIo;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Base creator of filters, with helpers for loading bitmaps and parsing values.
 *
 */
public class BaseFilterCreator implements FilterCreator {
    /**
     * Returns the decoded bitmap unchanged when newWidth equals newHeight. Otherwise it keeps the
     * full decoded width or height and crops the other side to the target ratio: 800x600 decoded
     * with target 16x9 gives 800x450, and with target 9x16 gives 337x600. The input bitmap is
     * recycled by extractThumbnail.
     */
    protected Bitmap loadThumbnail(String path, int maxWidth, int maxHeight, int newWidth, int newHeight) {
        Bitmap thumbNail = BitmapIo.decodeSampledFile(path, maxWidth, maxHeight);
        if (newWidth == newHeight) {
            return thumbNail;
        }

        android.graphics.Bitmap filterBit;

        if (thumbNail == null) {
            return null;
        }

        if (newWidth >= newHeight) {
            maxWidth = thumbNail.getWidth();
            maxHeight = (int) ((float) thumbNail.getWidth() * newHeight / newWidth);
        } else {
            maxWidth = (int) ((float) thumbNail.getHeight() * newWidth / newHeight);
            maxHeight = thumbNail.getHeight();
        }

        filterBit = ThumbnailUtils.extractThumbnail(thumbNail, maxWidth, maxHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return filterBit;
    }

    /**
     * Null, empty or unparseable text all give 0.0f.
     */
    protected float parseFloatOrZero(String floatVal) {
        if (TextUtils.isEmpty(floatVal)) {
            return 0.0f;
        }

        float val = 0.0f;
        try {
            val = Float.parseFloat(floatVal);
        } catch (Exception e) {
            // Nothing to do
        }
        return val;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams params) {
        return null;
    }
}
