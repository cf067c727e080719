/*
 * Holds static helpers for a grid preview: a cache folder, clearing it out, writing a bitmap, and
 * drawing the grid lines onto a canvas.
 */
package com.bravonex.app.release.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bravonex.app.release.GridRenderTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Draws the rule-of-thirds grid (two vertical and two horizontal lines) over a canvas, on screen
 * and on the saved preview.
 */
public final class JingGridDrawer {
    private JingGridDrawer() {
    }

    /** The app's private folder for the grid preview of a saved collage. */
    public static String getPreviewDir(Context context) {
        return new File(context.getCacheDir(), "jing_preview").getPath();
    }

    /**
     * Clears the preview folder of the previews of earlier saves, whatever their format, before
     * the preview of the finished save rs is written there.
     */
    public static void prepareGrid(Context context, GridRenderTask.RenderStatus rs) {
        // listFiles gives null when the folder is missing or cannot be read, and that is treated
        // as nothing to delete.
        File[] old = new File(getPreviewDir(context)).listFiles();
        if (old != null) {
            for (File file : old) {
                // Only the file at rs.path remains, and a delete that fails is ignored.
                if (!file.getPath().equals(rs.path)) {
                    file.delete();
                }
            }
        }
    }

    /** Writes the bitmap at full quality; true when the file was written. */
    public static boolean writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality 100 affects JPEG and WEBP, while PNG is lossless and ignores it. The stream
            // is closed on every path, and any IOException, including a path whose folder does not
            // exist, gives false.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * paint null draws with a white hairline of its own; withBorder also draws the outer frame.
     */
    public static void drawGrid(Canvas canvas, Paint paint, int width, int height, boolean withBorder) {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // A paint passed in still has the style, colour and width set here after the call returns.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xb0ffffff);
        // The line width grows with the shorter side: 1080 by 1920 gives 3, and 300 by 300 gives
        // about 0.83, which is raised to 1.
        paint.setStrokeWidth(Math.max(1f, Math.min(width, height) / 360f));
        for (int i = 1; i < 3; i++) {
            // i takes the values 1 and 2, so a canvas 900 wide gets vertical lines at 300 and 600.
            float x = width * i / 3f;
            float y = height * i / 3f;
            canvas.drawLine(x, 0, x, height, paint);
            canvas.drawLine(0, y, width, y, paint);
        }
        if (withBorder) {
            canvas.drawRect(0, 0, width, height, paint);
        }
    }
}
