/*
 * Loads the bitmap for one grid cell from an edited image or video and applies that image's
 * filters and adjustments. loadScaledBitmap sizes the decode from the requested output and the
 * cell's percentage shape. It can go through a shared bitmap cache, rotates the image in one grid
 * mode, and ends with applyFilters. Pending filter choices on the EditImage are applied once,
 * saved to a temporary PNG whose path is stored back on the image, and then cleared. The loaded
 * bitmap, its size and the requested target dimensions stay in public fields for the caller.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.filter.FilterHelper;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.bitmap.ImageAdjustments;
import com.bravonex.imagelib.processing.ImageFilterProcessor;
import com.bravonex.imagelib.filter.FilterManager;

import java.util.Calendar;

public class GridImage
{
    public GridShape gridConfig;
    public Bitmap bitmap;
    public int gridIndex;
    static public class ImageSize {
        public int width;
        public int height;
    }
    public ImageSize size;
    public int targetWidth;
    public int targetHeight;

    /**
     * Uses a sample size of 1, so the cached path never halves the decode size.
     */
    public Bitmap loadBitmap(Context context, EditImage img, int outputWidth, int outputHeight, int filterFlag, boolean gridLimit) {
        return loadScaledBitmap(context, img, outputWidth, outputHeight, filterFlag, gridLimit, 1);
    }

    /**
     * When gridConfig is null nothing is loaded, and the current bitmap, which may be null, is
     * returned.
     */
    public Bitmap loadScaledBitmap(Context context, EditImage img, int outputWidth, int outputHeight, int filterFlag, boolean gridLimit, int samepleSize) {
        if (gridConfig != null) {
            targetWidth = outputWidth;
            targetHeight = outputHeight;

            if(AppConfig.useBitmapCache()) {
                // The display path is the cache key, so each file is cached once whatever output
                // size is requested.
                String key = img.getDisplayPath();
                bitmap = BitmapCache.getInstance().get(key);

                if (bitmap == null) { //bitmap not in cache, load it from storage
                    if (!gridLimit) {
                        // shapeWidth and shapeHeight are percentages of the output; for example,
                        // 1000 x 800 with a 50 x 25 shape decodes at 500 x 200.
                        outputWidth = Math.round(outputWidth * gridConfig.shapeWidth / 100.0F);
                        outputHeight = Math.round(outputHeight * gridConfig.shapeHeight / 100.0F);
                    } else {
                        // Only the cached path halves for large sample sizes; for example, a
                        // sample size of 7 turns 600 x 400 into 300 x 200.
                        if (samepleSize > 6) {
                            outputHeight /= 2;
                            outputWidth /= 2;
                        }
                    }

                    bitmap = BitmapPool.getInstance().decodeBitmap(img.getDisplayPath(), outputHeight, outputWidth, -1, false);
                    BitmapCache.getInstance().put(key, bitmap);
                }

                // Rotation creates a new bitmap, so the cached copy stays unrotated and is rotated
                // again on every load; 90 degrees rotates, while 0 or 360 does not.
                if (bitmap != null &&
                        ImageContainer.getInstance().getGridMode() == 2 &&
                        img.getDegreesFlag() % 360 != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(img.getDegreesFlag());
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } else {
                // Without caching, the sample size has no effect on the decode size.
                if (!gridLimit) {
                    outputWidth = Math.round(outputWidth * gridConfig.shapeWidth / 100.0F);
                    outputHeight = Math.round(outputHeight * gridConfig.shapeHeight / 100.0F);
                }
                bitmap = BitmapPool.getInstance().decodeBitmap(img.getDisplayPath(), outputHeight, outputWidth, -1, false);
            }
            applyFilters(context, img);
        }
        return bitmap;
    }

    public Bitmap loadVideoFrame(EditImage img)
    {
        try {
            // If an exception is thrown, the field keeps its previous bitmap and that bitmap is
            // returned.
            bitmap = VideoGridUtils.extractFirstFrame(img);
            if (bitmap != null) {
                size = new ImageSize();
                size.width = bitmap.getWidth();
                size.height = bitmap.getHeight();

                // Writes the frame size back onto the image's attachment, so the image carries the
                // decoded frame dimensions.
                img.attachment.width = bitmap.getWidth();
                img.attachment.height = bitmap.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    private Uri saveBitmap(Context context, Bitmap bitmap) {
        String dirPath = ImageLibConfig.FileStorage.getRootPath(context) + ImageLibConfig.FileStorage.getTempFolderName();
        // The millisecond timestamp gives each file a distinct name; the method returns null when
        // saving fails.
        String fileName = FILE_TEMP_PREFIX + Calendar.getInstance().getTimeInMillis() + FILE_EXT;
        Uri fileUri = null;

        try {
            fileUri = BitmapIo.saveToFile(context, bitmap, dirPath, fileName, Bitmap.CompressFormat.PNG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileUri;
    }

    private void applyFilters(Context context, EditImage img) {
        // Modes 9 and 10 keep the decoded bitmap unfiltered.
        if (AppConfig.mode == 9 || AppConfig.mode == 10)
            return;

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        Bitmap result = null;

        // Handles pending filter or adjustment choices. filterInfo is passed only when a filter
        // group is set, and a missing property is recorded as default adjustment parameters.
        if (img.filterGroup != null || img.property != null) {
            FilterManager manager = FilterHelper.buildFilter(context, img.filterGroup == null ? null : img.filterInfo, img.property, img.filterAlphaProgress, img.filterGlitchOffsetProgress, img.filterGlitch2OffsetProgress, img.filterGlitch3OffsetProgress);
            result = FilterHelper.applyFilter(new ImageFilterProcessor(context, manager), bitmap, img);
            img.setFilter(img.filterGroup, img.filterInfo);

            if (img.property == null) {
                img.setImageProperty(new ImageAdjustments.AdjustParams());
            } else {
                img.setImageProperty(img.property);
            }

            // The filtered result is saved so the image can point at it through its filter path;
            // clearing the pending fields below makes later loads take the else branch.
            Uri temp = saveBitmap(context, result);

            if (temp != null)
                img.setFilterPath(temp.getPath());
            img.filterGroup = null;
            img.filterInfo = null;
            img.property = null;
        } else {
            // Mode 8 uses the filter processor; every other mode uses the general processor.
            if (AppConfig.mode == 8) {
                result = FilterHelper.applyFilter(FilterHelper.createFilterProcessor(context, img), bitmap, img);
            } else {
                result = FilterHelper.applyFilter(FilterHelper.createProcessor(context, img), bitmap, img);
            }
        }

        // The filtered bitmap replaces the field only when it is a live, different object;
        // otherwise the decoded bitmap stays.
        if (result != null && !result.isRecycled() && result != bitmap) {
            bitmap = result;
        }
    }

    public void recycle() {
        // A bitmap that is already recycled keeps its reference instead of being set to null.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private static final String FILE_TEMP_PREFIX = ".PhotoGrid_Plus_";
    private static final String FILE_EXT = ".png";
}
