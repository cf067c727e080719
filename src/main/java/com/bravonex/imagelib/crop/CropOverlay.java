/*
 * Keeps a crop rectangle in image coordinates and draws it in view coordinates through the matrix
 * given to setup. A touch handler first asks getHit which edges or the inside lie under the
 * finger, then feeds drag deltas in view pixels to handleMotion, which scales them to image units
 * and moves or resizes the box. The box is always pulled back inside the image bounds. Each change
 * recomputes the on-screen rectangle and invalidates the view so that draw repaints the shade and
 * outline. setup must run before any hit test, motion or layout call, because they all map through
 * the matrix.
 */
package com.bravonex.imagelib.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Crop box drawn over a view: hit testing of its edges, moving and growing it inside the image bounds.
 * Hit codes: 1 none, 2 left, 4 right, 8 top, 16 bottom (or-ed), 32 inside (move).
 */
public class CropOverlay {
    public enum TouchMode { None, Move, Grow }

    public static final int GROW_NONE = 1, GROW_LEFT = 2, GROW_RIGHT = 4, GROW_TOP = 8, GROW_BOTTOM = 16, MOVE = 32;
    /**
     * HYSTERESIS is the touch tolerance in view pixels around each edge; MIN_SIZE is the smallest
     * crop side in image units.
     */
    private static final float HYSTERESIS = 20f, MIN_SIZE = 25f;

    /**
     * The host view, repainted whenever the box or the touch mode changes and measured by draw for
     * the shading.
     */
    private final View view;
    private final Paint shade = new Paint(), outline = new Paint();
    private boolean focused, keepAspect;
    private TouchMode mode = TouchMode.None;
    private Matrix matrix;
    private RectF imageRect, cropRect;
    private Rect drawRect = new Rect();
    private float aspect;

    public CropOverlay(View view) {
        this.view = view;
        shade.setColor(0x99000000);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);
        outline.setAntiAlias(true);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setMode(TouchMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            view.invalidate();
        }
    }

    /**
     * Copies the matrix and both rectangles, so later changes to the caller's objects do not
     * affect the overlay; the circle flag is not used here.
     */
    public void setup(Matrix m, Rect image, RectF crop, boolean circle, boolean maintainAspect) {
        matrix = new Matrix(m);
        imageRect = new RectF(image);
        cropRect = new RectF(crop);
        keepAspect = maintainAspect;
        // The ratio is fixed from the starting crop: a 200×100 crop gives 2. A zero-height crop
        // falls back to 1 instead of dividing by zero.
        aspect = cropRect.height() == 0 ? 1f : cropRect.width() / cropRect.height();
        refresh();
    }

    public void refresh() {
        // Before setup there is no matrix, so this does nothing.
        if (matrix != null) drawRect = computeLayout();
    }

    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    /**
     * Edge flags combine, so a press near the top-left corner returns GROW_LEFT | GROW_TOP = 10.
     * With the box's left edge at x=100 and y inside the band, x=110 hits GROW_LEFT, while x=125
     * misses it.
     */
    public int getHit(float x, float y) {
        Rect r = computeLayout();
        // The band reaches HYSTERESIS beyond the box on each side, so an edge can be grabbed
        // slightly outside the box's corners.
        boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        int hit = GROW_NONE;
        if (Math.abs(r.left - x) < HYSTERESIS && vertical) hit |= GROW_LEFT;
        if (Math.abs(r.right - x) < HYSTERESIS && vertical) hit |= GROW_RIGHT;
        if (Math.abs(r.top - y) < HYSTERESIS && horizontal) hit |= GROW_TOP;
        if (Math.abs(r.bottom - y) < HYSTERESIS && horizontal) hit |= GROW_BOTTOM;
        // Moving is chosen only when no edge was hit, so a press near an edge always resizes
        // rather than drags.
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) hit = MOVE;
        return hit;
    }

    /**
     * Deltas arrive in view pixels. Example: a crop 400 units wide drawn 200 px wide gives sx=2,
     * so a 10 px drag moves it 20 units. A zero-size on-screen box is ignored to avoid dividing by
     * zero.
     */
    public void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (edge == GROW_NONE || r.width() == 0 || r.height() == 0) return;
        float sx = cropRect.width() / r.width(), sy = cropRect.height() / r.height();
        if (edge == MOVE) {
            moveBy(dx * sx, dy * sy);
            return;
        }
        // An axis whose edges are not held contributes nothing. dx is negated for the left edge
        // and dy for the top edge, because growBy grows symmetrically about the centre: dragging
        // the left edge leftwards (negative dx) must enlarge the box.
        if ((edge & (GROW_LEFT | GROW_RIGHT)) == 0) dx = 0;
        if ((edge & (GROW_TOP | GROW_BOTTOM)) == 0) dy = 0;
        growBy(((edge & GROW_LEFT) != 0 ? -1 : 1) * dx * sx, ((edge & GROW_TOP) != 0 ? -1 : 1) * dy * sy);
    }

    /**
     * Shifts the box, then pushes it back inside the image: first off the left and top borders,
     * then off the right and bottom. If the box is larger than the image, the right/bottom pass
     * wins.
     */
    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        update();
    }

    /**
     * With a fixed aspect, the other axis is derived from whichever delta is nonzero, and dx takes
     * priority.
     */
    private void growBy(float dx, float dy) {
        if (keepAspect) {
            if (dx != 0) dy = dx / aspect;
            else if (dy != 0) dx = dy * aspect;
        }
        RectF r = new RectF(cropRect);
        // Growth is capped at the image size. Example: image width 1000, crop 900 and dx 80 would
        // make 1060, so dx becomes (1000-900)/2 = 50. With a fixed aspect, dy follows.
        if (dx > 0 && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2f;
            if (keepAspect) dy = dx / aspect;
        }
        if (dy > 0 && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2f;
            if (keepAspect) dx = dy * aspect;
        }
        r.inset(-dx, -dy);
        // Shrinking below MIN_SIZE is undone symmetrically. With a fixed aspect the minimum height
        // is MIN_SIZE/aspect, which keeps the ratio at the minimum too.
        if (r.width() < MIN_SIZE) r.inset(-(MIN_SIZE - r.width()) / 2f, 0);
        float minHeight = keepAspect ? MIN_SIZE / aspect : MIN_SIZE;
        if (r.height() < minHeight) r.inset(0, -(minHeight - r.height()) / 2f);
        // After resizing, the box is slid back in on each axis without changing its size.
        if (r.left < imageRect.left) r.offset(imageRect.left - r.left, 0);
        else if (r.right > imageRect.right) r.offset(imageRect.right - r.right, 0);
        if (r.top < imageRect.top) r.offset(0, imageRect.top - r.top);
        else if (r.bottom > imageRect.bottom) r.offset(0, imageRect.bottom - r.bottom);
        cropRect.set(r);
        update();
    }

    private void update() {
        drawRect = computeLayout();
        view.invalidate();
    }

    /**
     * Maps the crop through the matrix and rounds it to whole view pixels. It throws if setup has
     * not supplied a matrix.
     */
    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * When focused, four rectangles shade everything outside the box (above, below, left, right)
     * without overlapping. The outline is drawn in every case.
     */
    public void draw(Canvas canvas) {
        int w = view.getWidth(), h = view.getHeight();
        Rect r = drawRect;
        if (focused) {
            canvas.drawRect(0, 0, w, r.top, shade);
            canvas.drawRect(0, r.bottom, w, h, shade);
            canvas.drawRect(0, r.top, r.left, r.bottom, shade);
            canvas.drawRect(r.right, r.top, w, r.bottom, shade);
        }
        // The outline is white while idle and orange while a move or grow is in progress.
        outline.setColor(mode == TouchMode.None ? Color.WHITE : 0xFFFF8A00);
        canvas.drawRect(r, outline);
    }
}
