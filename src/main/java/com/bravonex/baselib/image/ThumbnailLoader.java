/*
 * Decodes files, file descriptors and resources into bitmaps near a requested size, scales them,
 * makes image or video thumbnails and compares bitmaps. File decodes run twice: a bounds-only pass
 * reads the size, ImageDimensions.sampleSize turns that size into inSampleSize, and the real pass
 * decodes with it. One shared instance serves the instance methods, and the static loadThumbnail
 * calls loadBitmap through it.
 */
package com.bravonex.baselib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/** Decodes images and video frames at about the size they are shown. */
public class ThumbnailLoader {
    private static final ThumbnailLoader INSTANCE = new ThumbnailLoader();

    public static ThumbnailLoader getInstance() {
        return INSTANCE;
    }

    /** The image at path, subsampled so that it is not much bigger than width x height; null when unreadable. */
    public Bitmap loadBitmap(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, and its
        // null result is ignored.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ImageDimensions.sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The image in the file stream, subsampled to about width x height, in the given pixel config; null when unreadable. */
    public Bitmap decode(java.io.FileInputStream in, int width, int height, Bitmap.Config config) {
        try {
            java.io.FileDescriptor fd = in.getFD();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = ImageDimensions.sampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config == null ? Bitmap.Config.ARGB_8888 : config;
            // The bounds pass moved the shared descriptor's position, so without this rewind the
            // second decode would start mid-file.
            in.getChannel().position(0);
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (java.io.IOException | OutOfMemoryError e) {
            return null;
        }
    }

    /** The drawable resource decoded with its longer side near maxSize. */
    public Bitmap loadBitmap(Context context, int resId, float maxSize) {
        // Both bounds are rounded and kept at least 1: 199.6 becomes 200, and 0.3 rounds to 0 and
        // so becomes 1.
        int size = Math.max(1, Math.round(maxSize));
        return ImageDimensions.decodeResource(context.getResources(), resId, size, size).getBitmap();
    }

    /** The bitmap scaled by scale; the source is recycled when recycleSource is set and a new bitmap was made. */
    public Bitmap scaleBitmap(Bitmap source, float scale, boolean recycleSource) {
        if (source == null || source.isRecycled() || scale <= 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Filtering smooths the resample, so at scale 0.5 an 800x600 source gives 400x300. The
        // result may be the source object itself.
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Recycling only when a copy was made keeps the returned bitmap usable.
        if (recycleSource && scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    /** A thumbnail of the image or video at path; crop centre-crops it to exactly width x height. */
    public static Bitmap loadThumbnail(String path, int width, int height, boolean crop, boolean isVideo) {
        // Video thumbnails come at the platform's mini size and ignore width and height until the
        // crop step.
        Bitmap bitmap = isVideo
                ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
                : INSTANCE.loadBitmap(path, width, height);
        if (bitmap == null || !crop) {
            return bitmap;
        }
        // OPTIONS_RECYCLE_INPUT frees the intermediate bitmap, so only the cropped one remains.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** True when both are the same bitmap, or hold the same pixels. */
    public static boolean isEqualToBitmap(Bitmap a, Bitmap b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.isRecycled() || b.isRecycled()) {
            return false;
        }
        // sameAs compares dimensions, config and pixel data.
        return a.sameAs(b);
    }

    public static boolean isSame(Bitmap a, Bitmap b) {
        return isEqualToBitmap(a, b);
    }
}
