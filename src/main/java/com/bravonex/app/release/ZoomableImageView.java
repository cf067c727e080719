/*
 * Holds the shared state of a grid cell view and applies gesture input to it, leaving scale
 * computation, layout, masking, clamping and drawing to subclasses. Gesture moves, zooms and
 * rotations are written into the EditImage rather than into view fields, and invalidate then
 * schedules a redraw. setBitmap and setFit call back into the subclass's computeBaseScale with
 * whatever viewWidth and viewHeight hold at that moment.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Base of the grid cell views: the cell's image, its bitmap and mask, the view and layout sizes,
 * and the pan/zoom/rotate state that gestures change (kept in the image so drafts and the save
 * render see it).
 */
public abstract class ZoomableImageView extends View implements GridController {
    /**
     * Bounds for the image's zoom factor. onTransform clamps every multiplied scale into the range
     * from getZoomOutMin to ZOOM_IN_MAX.
     */
    public static final float ZOOM_OUT_MIN = 0.5f;
    public static final float ZOOM_IN_MAX = 5f;

    protected Context context;
    protected EditImage image;
    protected GridShape gridShape;
    protected Bitmap bitmap;
    protected Bitmap maskBitmap;
    protected int viewWidth;
    protected int viewHeight;
    protected int layoutWidth;
    protected int layoutHeight;
    protected boolean keepAspect;
    protected float baseScale = 1f;
    protected float gridScale = 1f;
    protected float translateX;
    protected float translateY;
    /** True once a live bitmap is set; nothing is drawn before. */
    protected boolean ready;
    /** Edge and center snapping with guide lines while the image moves. */
    protected boolean snapEnabled;
    private boolean moving;
    private boolean fit;
    private boolean cornerBorderMode;

    public ZoomableImageView(Context context) {
        super(context);
        this.context = context;
    }

    public abstract void computeBaseScale(float width, float height, Bitmap bitmap);

    public abstract void computeBaseScale(float width, float height, Bitmap bitmap, int mode);

    public abstract void updateLayout(GridShape shape, int viewWidth, int viewHeight, int layoutWidth, int layoutHeight);

    public abstract void setFitMode(boolean fit);

    public abstract void setMaskBitmap(Bitmap maskBitmap);

    public abstract void updateMaskMatrix();

    /** Marks which edges/centre the image currently snaps to. */
    public abstract void updateEdgeFlags();

    /** Keeps the image covering the cell where it must. */
    public abstract void clampTranslation();

    public abstract void onReset();

    public abstract void setImage(EditImage image);

    public abstract void setNeedsRedraw(boolean redraw);

    public abstract float getGridOffsetX();

    public abstract void setGridOffsetX(float offsetX);

    public abstract float getGridOffsetY();

    public abstract void setGridOffsetY(float offsetY);

    public abstract float getGridRotationDegrees();

    public abstract void setGridRotationDegrees(float degrees);

    public abstract String getLayoutIndex();

    public abstract void setLayoutIndex(String layoutIndex);

    public EditImage getImage() {
        return image;
    }

    @Override
    public GridShape getItem() {
        return gridShape;
    }

    @Override
    public void refresh() {
        // Sets the subclass's redraw flag before invalidate, so the flag is already raised when
        // the view next draws.
        setNeedsRedraw(true);
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A recycled bitmap counts as absent, so ready stays false and computeBaseScale is
        // skipped. invalidate still runs, so the cell repaints either way.
        ready = bitmap != null && !bitmap.isRecycled();
        if (ready) {
            computeBaseScale(viewWidth, viewHeight, bitmap);
        }
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public float getGridScale() {
        return gridScale;
    }

    public void setGridScale(float gridScale) {
        this.gridScale = gridScale;
    }

    public void setFit(boolean fit) {
        // The flag is stored before the recompute, so isFit already returns the new value while
        // computeBaseScale runs.
        this.fit = fit;
        if (ready && bitmap != null) {
            computeBaseScale(viewWidth, viewHeight, bitmap);
        }
        invalidate();
    }

    public boolean isFit() {
        return fit;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
        invalidate();
    }

    /** Whether a gesture is moving the image right now. */
    public boolean isTransforming() {
        return moving;
    }

    public boolean isCornerBorderMode() {
        return cornerBorderMode;
    }

    public void setNewCornerBorderMode(boolean enabled) {
        cornerBorderMode = enabled;
        invalidate();
    }

    /**
     * onTransform reads the lower zoom bound through this method, so a subclass can override it.
     */
    public float getZoomOutMin() {
        return ZOOM_OUT_MIN;
    }

    /** Applies one gesture step: a move in px, a zoom factor and a rotation in degrees. */
    public void onTransform(float offsetX, float offsetY, float scale, float degrees) {
        // Without an image, gestures are dropped, since the offsets, scale and angle all live in
        // the image.
        if (image == null) {
            return;
        }
        image.offsetX += offsetX;
        image.offsetY += offsetY;
        // The factor multiplies the current scale and the product is clamped: scale 4 times 1.5
        // gives 6, stored as 5; scale 0.6 times 0.5 gives 0.3, stored as 0.5.
        image.scale = Math.max(getZoomOutMin(), Math.min(ZOOM_IN_MAX, image.scale * scale));
        // Rounds to whole degrees, and Java's remainder keeps the sign: 350 plus 15.4 rounds to
        // 365 and becomes 5, while -10 plus -5 stays -15, so stored angles lie between -359 and
        // 359.
        image.degrees = Math.round(image.degrees + degrees) % 360;
        invalidate();
    }

    /** Moves the image by dx, dy px inside the cell. */
    public void translate(float dx, float dy) {
        if (image == null) {
            return;
        }
        // Unlike onTransform, only the offsets change here, and nothing is clamped.
        image.offsetX += dx;
        image.offsetY += dy;
        invalidate();
    }
}
