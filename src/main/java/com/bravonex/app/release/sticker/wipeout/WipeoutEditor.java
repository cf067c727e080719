/*
 * Keeps the eraser strokes and their coordinate size apart from the bitmaps; drafts store the
 * former, while the bitmaps are transient and set again after loading. refresh paints the source
 * into a reusable masked bitmap and clears the stroke paths out of it, and draw uses that bitmap,
 * building it lazily once. Changing the regions or the source does not update the masked bitmap,
 * so callers run refresh after such changes. copy shares strokes and source with the original but
 * builds its own masked bitmap.
 */
package com.bravonex.app.release.sticker.wipeout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.bravonex.app.release.DoodleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Erases the regions drawn over a sticker. Regions are strokes in a width x height space that is
 * stretched over the sticker bitmap. Drafts store it with Gson (regions and size only), so
 * restoreState rebuilds the strokes, and the owner sets the bitmap again.
 */
public class WipeoutEditor {
    private final List<DoodleItem> regions = new ArrayList<>();
    private int width;
    private int height;
    /**
     * transient keeps the bitmaps and the view size out of the stored draft, since Gson skips
     * transient fields.
     */
    private transient Bitmap source;
    private transient Bitmap masked;
    private transient int viewWidth;
    private transient int viewHeight;

    public static WipeoutEditor create(Bitmap bitmap) {
        WipeoutEditor editor = new WipeoutEditor();
        editor.setBitmap(bitmap);
        // Sets the stroke space to the bitmap size, so new strokes start at a scale of one.
        editor.setSize(bitmap.getWidth(), bitmap.getHeight());
        return editor;
    }

    public void setBitmap(Bitmap bitmap) {
        source = bitmap;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Replaces the regions, or adds to them when append is true. */
    public void applyRegions(List<DoodleItem> list, boolean append) {
        // With append false and a null list, the regions simply end up empty.
        if (!append) regions.clear();
        if (list != null) regions.addAll(list);
    }

    /**
     * Returns the live list; edits to it change what the next refresh erases.
     */
    public List<DoodleItem> getRegions() {
        return regions;
    }

    public void restoreState() {
        for (DoodleItem item : regions) item.restoreState();
    }

    /** Redraws the sticker with the regions cut out. */
    public void refresh() {
        if (source == null || source.isRecycled()) return;
        // The masked bitmap is kept while its size matches the source; when the source size
        // changes, the old one is recycled and replaced.
        if (masked == null || masked.getWidth() != source.getWidth() || masked.getHeight() != source.getHeight()) {
            if (masked != null) masked.recycle();
            masked = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(masked);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(source, 0, 0, null);
        // With no regions, the masked bitmap is a plain copy of the source.
        if (regions.isEmpty()) return;
        Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.save();
        // Maps stroke space to bitmap pixels: strokes in a 500x500 space over a 1000x1000 bitmap
        // are scaled by 2; with a zero size they are drawn unscaled.
        if (width > 0 && height > 0) canvas.scale(source.getWidth() / (float) width, source.getHeight() / (float) height);
        for (DoodleItem item : regions) item.drawPath(canvas, erase);
        canvas.restore();
    }

    private Bitmap current() {
        // Built only when missing, so later region changes need an explicit refresh; with no
        // source it falls back to source, which may be null.
        if (masked == null) refresh();
        return masked != null ? masked : source;
    }

    public void draw(Canvas canvas, Matrix matrix, Paint paint) {
        Bitmap bitmap = current();
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, matrix, paint);
    }

    /** Like draw, but only inside the view's bounds once they are known. */
    public void drawMasked(Canvas canvas, Matrix matrix, Paint paint) {
        int save = canvas.save();
        // The clip is in the canvas's coordinates before the matrix applies, so it bounds the view
        // area rather than the sticker.
        if (viewWidth > 0 && viewHeight > 0) canvas.clipRect(0, 0, viewWidth, viewHeight);
        draw(canvas, matrix, paint);
        canvas.restoreToCount(save);
    }

    public WipeoutEditor copy() {
        WipeoutEditor copy = new WipeoutEditor();
        // Adds the same stroke objects, so the copy's list is separate but its strokes are shared.
        copy.regions.addAll(regions);
        copy.width = width;
        copy.height = height;
        copy.source = source;
        copy.viewWidth = viewWidth;
        copy.viewHeight = viewHeight;
        return copy;
    }

    public void release() {
        if (masked != null) {
            masked.recycle();
            masked = null;
        }
        // Only the masked bitmap, which this editor created, is recycled; the source is only
        // dropped.
        source = null;
    }
}
