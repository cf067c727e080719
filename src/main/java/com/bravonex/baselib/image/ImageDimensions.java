/*
 * Reads image sizes with BitmapFactory's bounds-only decode, and decodes resources subsampled by a
 * power of two to save memory; both getSize overloads lead to getDimensions.
 */
package com.bravonex.baselib.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.bravonex.baselib.common.Pair;

import java.io.File;

/** Image sizes read from the file header, without decoding the pixels. */
public class ImageDimensions {

    /** (width, height) of the image file, or null when it is not a readable image. */
    public static Pair<Integer, Integer> getDimensions(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A failed bounds decode leaves outWidth and outHeight at -1, so unreadable files return
        // null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Pair<>(options.outWidth, options.outHeight);
    }

    public static Pair<Integer, Integer> getSize(File file) {
        return getDimensions(file);
    }

    public static Pair<Integer, Integer> getSize(String path) {
        return path == null ? null : getDimensions(new File(path));
    }

    /** Bytes the bitmap holds. */
    public static int getBitmapSize(Bitmap bitmap) {
        // This is the allocation size, which can exceed the pixel data when the bitmap reuses a
        // larger buffer.
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }

    /** The resource decoded with the largest power-of-two subsampling that keeps it at least width x height. */
    public static BitmapDrawable decodeResource(Resources resources, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        // The first pass reads only the header, so the sample size is known before any pixels are
        // decoded.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resId, options));
    }

    static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // A non-positive request means no subsampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // Doubles while both halved sizes still meet the request; e.g. 4000x3000 for 1000x700: 2
        // keeps 2000x1500 and 4 keeps 1000x750, but 8 would give 500 wide, so the result is 4.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
