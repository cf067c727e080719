/*
 * Static bitmap helpers for the app directory path, recycling, allocation with retries after
 * garbage collection, horizontal flipping, watermark compositing and blurred thumbnails through
 * BlurFilter. Some helpers recycle bitmaps they are given: flipHorizontal recycles its input, and
 * the thumbnail methods recycle their intermediate bitmaps. Callers must not reuse a bitmap once a
 * helper has recycled it.
 */
package com.bravonex.imagelib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Environment;

import com.bravonex.baselib.image.ThumbnailLoader;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.watermark.WatermarkConstants;
import com.bravonex.baselib.watermark.WatermarkInfo;
import com.bravonex.imagelib.filter.BlurFilter;

public class BitmapUtils {
    public static String getAppDirectory() {
        // A fixed folder under the external storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/gridplusapp";
    }

    /**
     * Does nothing for null or already recycled bitmaps, so calling it twice is harmless.
     */
    public static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && (!bmp.isRecycled())) {
            bmp.recycle();
        }
    }

    /**
     * Makes up to three attempts, with a null config meaning ARGB_8888. Only NullPointerException
     * and IllegalArgumentException are caught, and each later attempt runs after two System.gc
     * calls. OutOfMemoryError propagates, and null is returned when all three attempts fail, as
     * always happens for a zero or negative size.
     */
    public static Bitmap createBitmapSafe(int width, int height,
                                          Bitmap.Config config) throws OutOfMemoryError {
        Bitmap result = null;
        boolean failedAtFirst = false;
        try {
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            result = Bitmap.createBitmap(width, height, config);
        } catch (NullPointerException error) {
            error.printStackTrace();
            failedAtFirst = true;
        } catch (IllegalArgumentException error) {
            error.printStackTrace();
            failedAtFirst = true;
        }

        if (result == null || failedAtFirst) {
            // Cleared so that the third check reflects only the second attempt.
            failedAtFirst = false;

            System.gc();
            System.gc();

            try {
                result = Bitmap.createBitmap(width, height, config);
            } catch (NullPointerException error) {
                error.printStackTrace();
                failedAtFirst = true;
            } catch (IllegalArgumentException error) {
                error.printStackTrace();
                failedAtFirst = true;
            }
        }

        if (result == null || failedAtFirst) {
            System.gc();
            System.gc();

            try {
                result = Bitmap.createBitmap(width, height, config);
            } catch (NullPointerException error) {
                error.printStackTrace();
            } catch (IllegalArgumentException error) {
                error.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Draws the source mirrored about its center into a new bitmap of the same size and config,
     * with anti-aliasing and bitmap filtering on. The source is recycled, so the caller must
     * switch to the returned bitmap.
     */
    public static Bitmap flipHorizontal(Bitmap bm) {
        Bitmap bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(bmp);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1, bm.getWidth() / 2, bm.getHeight() / 2);
        canvas.drawBitmap(bm, matrix, null);
        if (bmp != null) {
            bm.recycle();
        }
        return bmp;
    }

    /**
     * Returns null if the source, the watermark info or either watermark bitmap is missing or
     * recycled. The mark is sized from the shorter side. For 1080x1920, orth = 1080, and with
     * scale 0.25 and a loaded width of 216, the factor is 1080*0.25/216 = 1.25, giving a
     * 270-pixel-wide mark. The mark sits at the bottom-right, inset by marginRatio*orth.
     */
    public static Bitmap addWatermark(Context context, Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        float orth = w > h ? (float) h : (float) w;
        WatermarkInfo info = WatermarkConstants.getWatermarkInfo();
        if (info == null) {
            return null;
        }

        ThumbnailLoader loader = ThumbnailLoader.getInstance();
        Bitmap watermarkBitmap = loader.loadBitmap(context, info.getImgId(), 0.2f * orth);
        if (watermarkBitmap == null || watermarkBitmap.isRecycled()) {
            return null;
        }

        float watermarkScale = orth * info.getScale() / (float) watermarkBitmap.getWidth();
        Bitmap scaledBitmap = ThumbnailLoader.getInstance().scaleBitmap(watermarkBitmap, watermarkScale, true);
        if (scaledBitmap == null || scaledBitmap.isRecycled()) {
            return null;
        }

        float padding = WatermarkConstants.marginRatio * orth;
        // Always ARGB_8888, whatever the source config; the source itself is left unrecycled.
        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(dest);
        cv.drawBitmap(src, 0, 0, null);
        cv.drawBitmap(scaledBitmap, (float) w - (float) scaledBitmap.getWidth()
                - padding, (float) h - (float) scaledBitmap.getHeight() - padding,
                null);
        cv.save();
        cv.restore();
        scaledBitmap.recycle();
        return dest;
    }

    /**
     * Decodes a small copy with 200 and 40000 as the width and height bounds, blurs it, recycles
     * that copy and returns the blurred result, or null if decoding failed.
     */
    public static Bitmap loadFilteredBitmap(String srcBmpPath, int intensity) {
        final int cMaxWidth = 200;
        final int cMaxHeight = 40000;
        Bitmap thumb = BitmapIo.decodeBitmap(TheApplication.getApplication(), srcBmpPath, cMaxWidth, cMaxHeight);
        if (thumb == null) {
            return null;
        }

        BlurFilter filter = new BlurFilter();
        filter.setImagePath(srcBmpPath);
        filter.setIntensity(intensity);
        Bitmap blurBitmap = filter.apply(thumb);
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
        return blurBitmap;
    }

    /**
     * The thumbnail is 200 wide and keeps the aspect ratio, truncated: a 1920x1080 source gives
     * ratio 0.5625 and 200x112. Out-of-memory or null errors while scaling yield null.
     */
    public static Bitmap makeFilteredThumbnail(Bitmap srcBmp, int intensity) {
        final float cRatioDenominator = 200f;

        float ratio = (float) srcBmp.getHeight() / (float) srcBmp.getWidth();
        int thumbnailWidth = (int) cRatioDenominator;
        int thumbnailHeight = (int) (ratio * cRatioDenominator);

        Bitmap thumb = null;
        try {
            thumb = Bitmap.createScaledBitmap(srcBmp, thumbnailWidth, thumbnailHeight, true);
        } catch (OutOfMemoryError e) {
        } catch (NullPointerException e) {
        }

        if (thumb == null) {
            return null;
        }

        BlurFilter filter = new BlurFilter();
        // There is no file behind an in-memory source, so the path is null.
        filter.setImagePath(null);
        filter.setIntensity(intensity);
        Bitmap blurBitmap = filter.apply(thumb);
        // createScaledBitmap can return the source itself when the size already matches, so that
        // case is kept from being recycled.
        if (thumb != null && thumb != srcBmp && !thumb.isRecycled()) {
            thumb.recycle();
        }
        return blurBitmap;
    }
}
