/*
 * Holds one focus region, either a circle (center and radius) or a rotated band (center, rotation
 * and thickness), plus a mask index and bokeh size, and renders that region into a saved copy of a
 * photo. All coordinates are in the pixels of the on-screen view whose width is stored as
 * viewWidth. applyBlur scales them to bitmap pixels by bitmap width / viewWidth before handing
 * them to a GPUImage filter. saveFocusedImage loads the photo at each candidate size in turn,
 * passes it through saveBitmap and applyBlur, and moves to the next size after an OutOfMemoryError
 * or IllegalArgumentException.
 */
package com.bravonex.imagelib.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import java.util.Calendar;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageDepthOfFieldFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFastBokehFilter;

public class FocusAreaParams {
    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_LINEAR = 2;

    /**
     * Stays 0 until setCircle or setLinear runs; with 0, applyBlur sets no shape parameters on
     * either filter.
     */
    private int type = 0;
    private float centerX;
    private float centerY;
    private float radius;
    private float rotation;
    /**
     * Band thickness in view pixels, separate from the bitmap height that applyBlur reads into a
     * local of the same name.
     */
    private float height;
    /**
     * Divisor for the view-to-bitmap scale in applyBlur, so a setter must run first; as a float
     * divisor, 0 gives an infinite scale.
     */
    private float viewWidth;
    /**
     * 0 picks the depth-of-field filter; any other value picks the bokeh filter and indexes
     * ImageEditFocusFragment.maskResIds, so it must lie within that array.
     */
    private int maskIndex;
    private float bokehSize;

    public void setCircle(float centerX, float centerY, float radius, float viewWidth) {
        this.type = TYPE_CIRCLE;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.viewWidth = viewWidth;
    }

    public void setLinear(float centerX, float centerY, float rotation, float height, float viewWidth) {
        this.type = TYPE_LINEAR;
        this.centerX = centerX;
        this.centerY = centerY;
        this.rotation = rotation;
        this.height = height;
        this.viewWidth = viewWidth;
    }

    public void setMaskIndex(int index) {
        maskIndex = index;
    }

    public int getMaskIndex() {
        return maskIndex;
    }

    public void setBokehSize(float bokehSize) {
        this.bokehSize = bokehSize;
    }

    public float getBokehSize() {
        return bokehSize;
    }

    public int getType() {
        return type;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getRadius() {
        return radius;
    }

    public float getHeight() {
        return height;
    }

    public Uri saveFocusedImage(String path) {
        Bitmap bitmap = null;
        Uri retUri = null;

        Context context = TheApplication.getAppContext();
        ImageLibConfig storage = ImageLibConfig.INSTANCE;
        Integer[] maxSizes = storage.getMaxSizes(context, path);
        // With no candidate sizes nothing is loaded and null is returned.
        if (maxSizes == null || maxSizes.length == 0) {
            return retUri;
        }

        // Sizes are tried in the order getMaxSizes returns them, and each is used as both the
        // dimension limit and the square pixel budget.
        for (int i = 0, size = maxSizes.length; i < size; i++) {
            try {
                // load bitmap & constrain size
                bitmap = BitmapIo.loadBitmap(TheApplication.getAppContext(), path, maxSizes[i], maxSizes[i] * maxSizes[i]);

                // apply blur to bitmap and save it.
                retUri = saveBitmap(bitmap, true);
                // The first size that saves stops the loop, so retUri holds that result.
                break;
            } catch (OutOfMemoryError e) {
                // Out of memory moves on to the next size; the finally block still frees this
                // attempt's bitmap first.
                continue;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                continue;
            } catch (Exception e) {
                // Any other failure ends the loop, and retUri is still null because it is only set
                // on success.
                e.printStackTrace();
                break;
            } finally {

                // Runs after every attempt, success included, so the loaded bitmap is released
                // once its blurred copy is written.
                BitmapUtils.recycleBitmap(bitmap);
                System.gc();
            }
        }
        return retUri;
    }

    public Uri saveBitmap(Bitmap bitmap, boolean withBlur) throws OutOfMemoryError, Exception {
        Calendar calendar = Calendar.getInstance();
        // The millisecond timestamp keeps names from repeating between saves, and the leading dot
        // marks the file as hidden on Unix-style file systems.
        String saveName = ".PhotoGrid_Plus_focus_" + calendar.getTimeInMillis() + ".jpg";

        Context context = TheApplication.getAppContext();
        ImageLibConfig storage = ImageLibConfig.INSTANCE;
        String saveBasePath = storage.getSaveBasePath(context);
        // The folder name is appended directly, with no separator added between the two parts.
        String forder = saveBasePath.concat(storage.getSaveFolder());

        // Declares OutOfMemoryError so saveFocusedImage can catch it and retry at another size.
        return BitmapIo.saveBitmap(TheApplication.getAppContext(), withBlur ? applyBlur(bitmap) : bitmap, forder, saveName, Bitmap.CompressFormat.JPEG);
    }

    public Bitmap applyBlur(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Example: a 2000-pixel-wide bitmap from a 500-wide view gives scale 4, so center (100,
        // 50) becomes (400, 200) and radius 30 becomes 120.
        float scale = width / viewWidth;
        float x = centerX * scale;
        float y = centerY * scale;

        GPUImage imageView = new GPUImage(TheApplication.getAppContext());
        imageView.setImage(bitmap);
        Bitmap blurBitmap = null;
        if (maskIndex == 0) {
            GPUImageDepthOfFieldFilter filter = new GPUImageDepthOfFieldFilter();
            // Makes the filter work at the bitmap's own pixel size, matching the scaled
            // coordinates.
            filter.setOverrideDimension(width, height);

            if (type == TYPE_CIRCLE) {
                filter.setCircleFilterParameter(radius * scale, x, y);
            } else if (type == TYPE_LINEAR) {
                filter.setLinearFilterParameter(this.height * scale, x, y, rotation);
            }

            imageView.setFilter(filter);
            blurBitmap = imageView.getBitmapWithFilterApplied();
        } else {
            GPUImageFastBokehFilter filter = new GPUImageFastBokehFilter(width, height);
            // The bokeh filter is given a mutable ARGB_8888 copy of the source.
            filter.setOriBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true), false);
            filter.setBokehSize(bokehSize);
            Bitmap maskBitmap = BitmapFactory.decodeResource(TheApplication.getApplication().getResources(), ImageEditFocusFragment.maskResIds[maskIndex]);
            filter.setMask(maskBitmap);
            if (type == TYPE_CIRCLE) {
                filter.setCircleFilterParameter(radius * scale, x, y);
            } else if (type == TYPE_LINEAR) {
                filter.setLinearFilterParameter(this.height * scale, x, y, rotation);
            }

            imageView.setFilter(filter);
            blurBitmap = imageView.getBitmapWithFilterApplied();
        }
        // If the filter yields no bitmap, the unfiltered input is returned so the caller still has
        // something to save.
        if (blurBitmap != null) {
            return blurBitmap;
        }
        return bitmap;
    }
}
