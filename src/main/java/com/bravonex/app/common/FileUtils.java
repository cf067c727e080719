/*
 * Renders a laid-out view to an ARGB bitmap, compresses it into the cache folder and returns the
 * file. The bitmap is recycled whether or not the write succeeds.
 */
package com.bravonex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Draws the view as it is laid out into an image file named prefix_time.format in the app's
     * cache folder; format "PNG" writes a PNG, any other a JPEG. Null when the view has no size or
     * the file can't be written.
     */
    public static File saveViewAsImage(View view, Context context, String prefix, String format) {
        // A view that is not yet laid out has zero size, and createBitmap throws on a zero size,
        // so null is returned first.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        boolean png = "PNG".equalsIgnoreCase(format);
        // For example, prefix "share" with format "PNG" gives "share_", the time in milliseconds,
        // then ".png". The millisecond stamp keeps repeated saves apart.
        File file = new File(context.getCacheDir(), prefix + "_" + System.currentTimeMillis() + "."
                + format.toLowerCase(Locale.US));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 95 applies only to JPEG.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
    }
}
