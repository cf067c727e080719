/*
 * Decodes an image file into a subsampled Bitmap and then rotates it through ExifUtils using the
 * same path. loadBitmap is the entry point: decodeSampled reads only the bounds, gets a sample
 * size from computeSampleSize, decodes, and retries once with a doubled sample size if that gave
 * nothing. Errors are printed and become a null result instead of being thrown.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravonex.baselib.common.ExifUtils;

public class BitmapLoader {

    private static BitmapLoader instance;
    
    private BitmapLoader() {
    }

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /**
     * The first decodeFile call only fills outWidth and outHeight. A value of -1 there means the
     * file could not be read as an image, so null is returned before any pixel memory is used.
     */
    private Bitmap decodeSampled(String path, int minImageSize, int maxImageSize) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            options.inSampleSize = computeSampleSize(options, minImageSize, maxImageSize);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inScaled = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after an OutOfMemoryError, another exception or a null decode. Doubling
        // inSampleSize, for example from 2 to 4, cuts the decoded pixel count to about a quarter
        // for the single retry.
        if (bitmap == null) {
            options.inSampleSize *= 2;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }
    
    /**
     * All arithmetic is integer. For a 4000 x 3000 image with minSideLength 1000 and
     * maxNumOfPixels 2000, b1 is 3000*2000/4000 = 1500 >= 1000 (true) and b2 is 4000*1000/3000 =
     * 1333 >= 2000 (false), so the result is 4000/2000 = 2. Only when b1 is false and b2 is true
     * is the height divided by minSideLength; every other case divides the width by
     * maxNumOfPixels.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {

        int w = options.outWidth;
        int h = options.outHeight;

        boolean b1 = h * maxNumOfPixels / w >= minSideLength;
        boolean b2 = w * minSideLength / h >= maxNumOfPixels;

        int lowerBound = b1 && !b2 ? options.outWidth / maxNumOfPixels
                : !b1 && b2 ? options.outHeight / minSideLength
                        : options.outWidth / maxNumOfPixels;

        int roundedSize = (int) Math.floor(lowerBound);

        return roundedSize >= 0 ? roundedSize : 1;
    }

    public Bitmap loadBitmap(Context context, String path, int minImageSize, int maxImageSize) {
        Bitmap bitmap = null;
        try {
            bitmap = decodeSampled(path, minImageSize, maxImageSize);
            if (bitmap == null)
                return null;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Rotation runs only on a decoded bitmap. If it fails, that bitmap is recycled and
            // null is returned.
            if (bitmap != null) {
                bitmap = ExifUtils.rotateBitmap(bitmap, path);
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return bitmap;
    }
}
