/*
 * Decodes image files and resources at reduced size and writes bitmaps to disk. Each decoder first
 * reads only the dimensions through bounds, turns them into a power-of-two inSampleSize with
 * sampleSize, then decodes once; decodeBitmap adds an exact rescale on top. filterSaveLengths uses
 * the same size probe to trim a list of save sizes. Decoding and saving failures mostly come back
 * as null, or as the unchanged input list.
 */
package com.bravonex.imagelib.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Decoding bitmaps down-sampled to a size, and saving them to files. */
public class BitmapIo {

    /** Power-of-two sample size that keeps the image at least reqWidth x reqHeight and within maxPixels pixels. */
    static int sampleSize(int width, int height, int reqWidth, int reqHeight, long maxPixels) {
        int sample = 1;
        // Doubles while the next halving still keeps both sides at or above the request: 4000x3000
        // with 1000x1000 stops at 2 (2000x1500), since 4 would give a height of 750.
        if (reqWidth > 0 && reqHeight > 0) {
            while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) sample *= 2;
        }
        // The pixel cap can push below the request: 4000x3000 with maxPixels 1000000 gives 12M at
        // 1, 3M at 2 and 750000 at 4, so 4; the long cast keeps the product from overflowing int.
        if (maxPixels > 0) {
            while ((long) (width / sample) * (height / sample) > maxPixels) sample *= 2;
        }
        return sample;
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels; they stay
     * non-positive when the file can't be decoded, which callers test for.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /** Decodes the file down-sampled so that it still covers reqWidth x reqHeight; null when it can't be read. */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        // Empty or missing paths return null before any decoding.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
        BitmapFactory.Options o = bounds(path);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        BitmapFactory.Options d = new BitmapFactory.Options();
        // maxPixels 0 turns the pixel cap off, so only the covering rule applies.
        d.inSampleSize = sampleSize(o.outWidth, o.outHeight, reqWidth, reqHeight, 0);
        // An OutOfMemoryError while decoding yields null instead of propagating.
        try {
            return BitmapFactory.decodeFile(path, d);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) { return decodeSampledFile(path, reqWidth, reqHeight); }

    /** Decodes the file to fit within maxWidth x maxHeight, scaling down exactly after sampling. */
    public static Bitmap decodeBitmap(Context context, String path, int maxWidth, int maxHeight) {
        // Example: 4000x3000 into 1000x1000 samples by 2 to 2000x1500, then scale min(0.5, 0.667)
        // = 0.5 gives 1000x750; a bitmap already within bounds is returned as decoded.
        Bitmap b = decodeSampledFile(path, maxWidth, maxHeight);
        if (b == null || (b.getWidth() <= maxWidth && b.getHeight() <= maxHeight)) return b;
        float scale = Math.min((float) maxWidth / b.getWidth(), (float) maxHeight / b.getHeight());
        // Each side is floored at 1, so a very thin image never asks for a zero-sized bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
        // createScaledBitmap can hand back the source itself, so the source is recycled only when
        // a new bitmap was made.
        if (scaled != b) b.recycle();
        return scaled;
    }

    /** Decodes the file so that its longer side is about maxSide and it holds at most maxPixels pixels. */
    public static Bitmap loadBitmap(Context context, String path, int maxSide, int maxPixels) {
        // There is no existence check here; a missing file fails the bounds probe and returns
        // null.
        if (TextUtils.isEmpty(path)) return null;
        BitmapFactory.Options o = bounds(path);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int longer = Math.max(o.outWidth, o.outHeight);
        BitmapFactory.Options d = new BitmapFactory.Options();
        // Sampling uses the longer side for both dimensions: 3000x2000 with maxSide 1000 stops at
        // 2, giving 1500x1000. The loop after it keeps doubling while the pixel count exceeds a
        // positive maxPixels.
        d.inSampleSize = sampleSize(longer, longer, maxSide, maxSide, 0);
        while ((long) (o.outWidth / d.inSampleSize) * (o.outHeight / d.inSampleSize) > maxPixels && maxPixels > 0) d.inSampleSize *= 2;
        try {
            return BitmapFactory.decodeFile(path, d);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Same as decodeSampledFile, unlike the four-argument loadBitmap that limits by the longer
     * side.
     */
    public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) { return decodeSampledFile(path, reqWidth, reqHeight); }

    public static Bitmap decodeSampledResource(Resources res, int resId, int size, int maxPixels) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        BitmapFactory.Options d = new BitmapFactory.Options();
        // When the bounds probe fails, the resource is decoded at full size (sample 1).
        d.inSampleSize = o.outWidth > 0 ? sampleSize(o.outWidth, o.outHeight, size, size, maxPixels) : 1;
        return BitmapFactory.decodeResource(res, resId, d);
    }

    /**
     * Of the offered save sizes (longer side, largest first) keeps those the image can fill, plus the largest that it
     * can't, so the image is saved at most at its own size; {@code minLength} (when above 0) drops sizes below it.
     */
    public static Integer[] filterSaveLengths(Context context, String path, Integer[] lengths, int minLength) {
        // Trace for [1660, 1280, 960, 640] and an image whose longer side is 1200: 1660 is taken
        // because the list is empty, 1280 is skipped, 960 fits and clears 1660, and 640 fits,
        // giving [960, 640]. With a longer side of 500, only the first offered size, 1660, stays.
        BitmapFactory.Options o = bounds(path);
        int longer = Math.max(o.outWidth, o.outHeight);
        // An unreadable file leaves the offered sizes unchanged.
        if (longer <= 0) return lengths;
        List<Integer> out = new ArrayList<>();
        for (Integer l : lengths) {
            if (minLength > 0 && l < minLength) continue;
            if (l <= longer || out.isEmpty()) {
                // Drops the oversized entry kept earlier, so it survives only when nothing fits.
                if (!out.isEmpty() && out.get(out.size() - 1) > longer) out.clear();
                out.add(l);
            }
        }
        // When minLength removes everything, the original list is returned.
        return out.isEmpty() ? lengths : out.toArray(new Integer[0]);
    }

    /** Writes the bitmap to dir/name (creating dir) and returns the file's uri, or null when it fails. */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        File folder = new File(dir);
        // mkdirs creates missing parents; failing to create the folder returns null.
        if (!folder.exists() && !folder.mkdirs()) return null;
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is written at quality 100 and every other format at 95; a false from compress
            // returns null, and the stream is closed either way.
            if (!bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 95, out)) return null;
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    public static Uri saveToFile(Context context, Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format) {
        return saveBitmap(context, bitmap, dir, name, format);
    }
}
