/*
 * Shows a bitmap sticker on an editing canvas and lets the user move, scale, rotate, flip and mask
 * it. The bitmap's nine-point mesh (corners, edge midpoints, center) lives in the source points,
 * and each draw maps it into the destination points through a matrix built from scale, horizontal
 * flip, rotation and translation plus origin. After remapping, every draw checks whether the
 * sticker has left the canvas and records that state before drawing the bitmap, either directly or
 * through the wipeout editor's mask. initMeshPoints must run after a bitmap is assigned and before
 * drawing. copyState carries transform, identity and wipeout state into a new StickerItem.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;

import com.bravonex.app.common.ViewAlphaHelper;
import com.bravonex.app.release.sticker.wipeout.WipeoutEditor;
import com.bravonex.app.resources.sticker.StickerInfo;

import java.util.List;

/**
 * Shared logic for bitmap-backed sticker items: outline drawing, flipping,
 * wipeout masking, scale limits and state copying.
 */
public abstract class StickerStaticItem extends BaseItem implements BaseItem.BorderOnlyItem {
    /**
     * The item owns this bitmap: padBitmap recycles it when replacing it, and release recycles it
     * and sets it to null.
     */
    public Bitmap bitmap;
    private Paint outlinePaint;
    protected boolean pinned = false;
    protected boolean hidden = false;

    /**
     * initMeshPoints uses anchorX and anchorY as fractions of the canvas size for the sticker's
     * starting center; anchorRatio is only copied between items.
     */
    public float anchorX = 0.5f;
    public float anchorY = 0.3f;
    public float anchorRatio = 0.26f;

    /**
     * buildTransform, draw and drawContent multiply the x axis by this value about the bitmap
     * center, so -1 mirrors the sticker horizontally.
     */
    public int flipScale = 1; // -1 = flipped, 1 = normal

    public int alpha = 255;

    /**
     * Set the first time scaleBy pushes the scale above 2.5, so the bitmap swap in scaleBy happens
     * at most once per item unless copyState sets it back.
     */
    protected boolean upscaled = false;

    public String filePath;
    public String tag;
    public String label;
    public StickerInfo stickerInfo;
    /** The store id of the sticker (digits; empty for stickers made from a photo); its kind is styleType. */
    public String stickerId;
    /** Extra data the sticker panel passes on with the sticker. */
    public boolean hasExtra;
    public String extra;

    public int groupIndex;
    public String groupId;
    /**
     * The constructor converts both values to pixels: strokeWidth is multiplied by the display
     * density, and minSize is scaled by screen width over 1024.
     */
    public float strokeWidth = 2;
    public float minSize = 6;
    public boolean isPathBased = false;
    public float offsetX;
    public int layerIndex;
    public int styleType;

    /** When true, hides the border outline drawn around the sticker. */
    public boolean outlineHidden = false;

    /**
     * Negates flipScale, so calling it twice restores the original orientation, then has the
     * wipeout editor refresh after the change.
     */
    public void toggleFlip() {
        flipScale = -flipScale;
        if (wipeout != null) {
            wipeout.refresh();
        }
    }

    public boolean isFlipped() {
        return flipScale == -1;
    }

    protected WipeoutEditor wipeout;
    public Paint alphaPaint;
    /**
     * Null until the first bordered draw asks ViewAlphaHelper whether the canvas can draw lines;
     * that answer is then cached for the item's lifetime.
     */
    private Boolean canvasSupport;

    abstract boolean replaceBitmap(Bitmap bmp);

    @Override
    public BaseItem duplicate(Context context) {
        return createCopy(context);
    }

    // ==================== Constructor ====================

    public StickerStaticItem(Context context) {
        super(context);
        // With density 3 the 2-unit default becomes 6 px.
        strokeWidth = context.getResources().getDisplayMetrics().density * strokeWidth;
        // With widthPixels 1080 this is round(6 * 1080 / 1024) = round(6.33) = 6; with 2048 it is
        // 12.
        minSize = Math.round(minSize * context.getResources().getDisplayMetrics().widthPixels / 1024f);
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(0xff3c64d5);

        alphaPaint = new Paint();
        alphaPaint.setAntiAlias(true);
        alphaPaint.setColor(Color.TRANSPARENT);
        // alphaPaint is what draws the bitmap, so its alpha must follow the alpha field; setAlpha
        // updates both together.
        alphaPaint.setAlpha(alpha);
    }

    // ==================== Bitmap padding ====================

    protected void padBitmap() {
        // Grows the bitmap by strokeWidth on every side and draws the old one at (strokeWidth,
        // strokeWidth); with a 100x80 bitmap and strokeWidth 6 the new one is 112x92. If the pool
        // returns null, the bitmap stays as it was.
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap newbmp = BitmapPool.getInstance().getBitmap((int) (bitmap.getWidth() + strokeWidth * 2), (int) (bitmap.getHeight() + strokeWidth * 2), Bitmap.Config.ARGB_8888);
            if (newbmp == null)
                return;
            Canvas c = new Canvas(newbmp);
            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.TRANSPARENT);

            c.drawBitmap(bitmap, strokeWidth, strokeWidth, null);

            // The old bitmap is recycled only after it has been drawn into the new one; any other
            // holder of the old reference can no longer draw it.
            bitmap.recycle();
            bitmap = newbmp;
        }
    }

    public void initMeshPoints() {
        // The mesh below is built from the padded size, and each call pads again, so this should
        // run once for each newly assigned bitmap.
        padBitmap();
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Nine x,y pairs going clockwise from the top-left: 0 top-left, 2 top-middle, 4
            // top-right, 6 right-middle, 8 bottom-right, 10 bottom-middle, 12 bottom-left, 14
            // left-middle, 16 center; scaleBy, isOutside and the flipped corner getters depend on
            // these indices.
            float[] verts = new float[18];

            verts[0] = 0;
            verts[1] = 0;
            verts[2] = width / 2f;
            verts[3] = 0;
            verts[4] = width;
            verts[5] = 0;

            verts[6] = width;
            verts[7] = height / 2f;
            verts[8] = width;
            verts[9] = height;

            verts[10] = width / 2f;
            verts[11] = height;
            verts[12] = 0;
            verts[13] = height;

            verts[14] = 0;
            verts[15] = height / 2f;
            verts[16] = width / 2f;
            verts[17] = height / 2f;

            setSrcPoints(verts);
            // The destination points start as a copy of the source points, which is the
            // untransformed layout.
            setDstPoints((float[]) getSrcPoints().clone());

            // This centers the bitmap on the anchor: on a 1000x1600 canvas with a 112x92 bitmap, x
            // = 0.5 * 1000 - 56 = 444 and y = 0.3 * 1600 - 46 = 434.
            setInitialX(anchorX * getCanvasWidth() - width / 2f);
            setInitialY(anchorY * getCanvasHeight() - height / 2f);
        }
    }

    /** Clears the transform and mesh so a new bitmap starts from a fresh layout. */
    protected void prepareForLoad() {
        getMatrix().reset();
        setSrcPoints(new float[18]);
        setDstPoints(new float[18]);
    }

    /**
     * Adds the same 2 * strokeWidth that padBitmap adds, so the item size matches a padded bitmap;
     * the float result is truncated to int.
     */
    public void setPaddedSize(int width, int height) {
        setWidth((int) (width + strokeWidth * 2));
        setHeight((int) (height + strokeWidth * 2));
    }

    public void rotateBy(int degree) {
        setRotation(getRotation() + degree);
    }

    // ==================== Wipeout ====================

    public void applyWipeout(int width, int height, List<DoodleItem> lines) {
        // The editor is created only once and only when a bitmap exists; while it is null, the
        // size, region and refresh steps below do nothing.
        if (wipeout == null && bitmap != null) {
            wipeout = WipeoutEditor.create(bitmap);
        }
        setWipeoutSize(width, height);
        applyWipeoutRegions(lines);
        refreshWipeout();
    }

    private void applyWipeoutRegions(List<DoodleItem> regions) {
        if (wipeout != null) {
            wipeout.applyRegions(regions, false);
        }
    }

    public void refreshWipeout() {
        if (wipeout != null) {
            wipeout.refresh();
        }
    }

    public void setWipeoutSize(int width, int height) {
        if (wipeout != null) {
            wipeout.setSize(width, height);
        }
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        alphaPaint.setAlpha(alpha);
    }

    // ==================== Matrix ====================

    @Override
    public void updateMappedPoints(boolean setNull) {
        // The caller must make sure the bitmap is non-null first, because buildTransform reads its
        // size.
        if (bitmap != null && !bitmap.isRecycled()) {
            Matrix matrix = buildTransform(getMatrix(), setNull);
            matrix.mapPoints(getDstPoints(), getSrcPoints());
        }
    }

    /**
     * Resets the given matrix, or a new one when null, and applies in order: scale about the
     * bitmap center, flip about the center, rotation unless setNull is true, then translation plus
     * origin. Passing getMatrix() overwrites the item's own matrix.
     */
    public Matrix buildTransform(Matrix matrix, boolean setNull) {
        if (matrix == null) {
            matrix = new Matrix();
        }
        matrix.reset();
        matrix.postScale(getScale(), getScale(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        matrix.postScale(flipScale, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        if (!setNull) {
            matrix.postRotate(getRotation(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        matrix.postTranslate(getTranslateX() + getOriginX(), getTranslateY() + getOriginY());
        return matrix;
    }

    /**
     * Draws only the border, using the item matrix as it was last built rather than rebuilding it,
     * and does not check outlineHidden.
     */
    public void drawSelectable(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        boolean outSide = isOutside(getDstPoints());
        // If the sticker is outside while focused, it is deselected and its bounds state is reset.
        // The first frame that finds it outside copies the translation into the saved position and
        // marks it, so later frames skip the copy. Coming back inside clears both flags.
        ItemParentUtilsKt.checkInParent(this, outSide);
        if (outSide) {
            if (isFocused()) {
                setSelected(false);
                resetOutOfBounds();
                setOutOfBounds(false);
                setPositionSaved(false);
            }
            if (!isPositionSaved()) {
                setOutOfBounds(true);
                syncOffsetToPosition();
                setPositionSaved(true);
            }
        } else {
            setPositionSaved(false);
            setOutOfBounds(false);
        }
        if (isBorderVisible()) {
            canvas.save();
            canvas.concat(getMatrix());
            if (canvasSupport == null) {
                canvasSupport = ViewAlphaHelper.getInstance().canDrawLines(canvas);
            }
            if (canvasSupport) {
                // The vertical edges are inset by half the stroke so the whole stroke stays inside
                // the item width.
                canvas.drawLine(0, 0, getWidth(), 0, outlinePaint);
                canvas.drawLine(getWidth() - strokeWidth / 2, 0, getWidth() - strokeWidth / 2, getHeight(), outlinePaint);
                canvas.drawLine(getWidth(), getHeight(), 0, getHeight(), outlinePaint);
                canvas.drawLine(strokeWidth / 2, getHeight(), strokeWidth / 2, 0, outlinePaint);
            } else {
                // The fallback when the canvas cannot draw lines is a closed rectangular path over
                // the same bounds.
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(getWidth(), 0);
                path.lineTo(getWidth(), getHeight());
                path.lineTo(0, getHeight());
                path.close();
                canvas.drawPath(path, outlinePaint);
            }
            canvas.restore();
        }
    }

    // ==================== Draw hooks ====================

    /**
     * Draws the bitmap, through the wipeout mask when one exists.
     */
    protected void drawMaskedBitmap(Canvas canvas, Bitmap bitmap2, Matrix matrix, Paint paint) {
        if (wipeout != null) {
            // The view size is passed to the editor on every draw, so a resized canvas is picked
            // up on the next frame.
            wipeout.setViewSize(getCanvasWidth(), getCanvasHeight());
            wipeout.drawMasked(canvas, matrix, paint);
        } else {
            canvas.drawBitmap(bitmap2, matrix, paint);
        }
    }

    /**
     * Draws the bitmap; when a wipeout exists it draws with the item matrix and the alpha paint instead.
     */
    protected void drawWithAlphaMask(Canvas canvas, Bitmap frame, Matrix matrix, Paint paint) {
        if (wipeout != null) {
            wipeout.draw(canvas, getMatrix(), alphaPaint);
        } else {
            canvas.drawBitmap(frame, matrix, paint);
        }
    }

    // ==================== Draw ====================

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // This builds the same transform as buildTransform with rotation included, and it has
            // to run before the bounds check because isOutside reads the mapped destination
            // points.
            getMatrix().reset();
            getMatrix().postScale(getScale(), getScale(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            getMatrix().postScale(flipScale, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            getMatrix().postRotate(getRotation(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            getMatrix().postTranslate(getTranslateX() + getOriginX(), getTranslateY() + getOriginY());
            getMatrix().mapPoints(getDstPoints(), getSrcPoints());
            boolean outSide = isOutside(getDstPoints());
            ItemParentUtilsKt.checkInParent(this, outSide);
            if (outSide) {
                if (isFocused()) {
                    setSelected(false);
                    resetOutOfBounds();
                    setOutOfBounds(false);
                    setPositionSaved(false);
                }
                if (!isPositionSaved()) {
                    setOutOfBounds(true);
                    syncOffsetToPosition();
                    setPositionSaved(true);
                }
            } else {
                setPositionSaved(false);
                setOutOfBounds(false);
            }

            // With a wipeout, the editor draws with the item matrix and alphaPaint; without one,
            // the bitmap is drawn directly.
            drawWithAlphaMask(canvas, bitmap, getMatrix(), alphaPaint);

            // The top and bottom lines are inset by strokeWidth, the padding that padBitmap added,
            // so the border follows the original content rather than the padded edge.
            if (isBorderVisible() && !outlineHidden) {
                canvas.save();
                canvas.concat(getMatrix());
                if (canvasSupport == null) {
                    canvasSupport = ViewAlphaHelper.getInstance().canDrawLines(canvas);
                }
                if (canvasSupport) {
                    canvas.drawLine(0, strokeWidth, getWidth(), strokeWidth, outlinePaint);
                    canvas.drawLine(getWidth() - strokeWidth / 2, strokeWidth, getWidth() - strokeWidth / 2, getHeight() - strokeWidth, outlinePaint);
                    canvas.drawLine(getWidth(), getHeight() - strokeWidth, 0, getHeight() - strokeWidth, outlinePaint);
                    canvas.drawLine(strokeWidth / 2, getHeight() - strokeWidth, strokeWidth / 2, strokeWidth, outlinePaint);
                } else {
                    Path path = new Path();
                    path.moveTo(0, 0);
                    path.lineTo(getWidth(), 0);
                    path.lineTo(getWidth(), getHeight());
                    path.lineTo(0, getHeight());
                    path.close();
                    canvas.drawPath(path, outlinePaint);
                }
                canvas.restore();
            }
        }
    }

    /**
     * Lightweight draw: bitmap content only, no selection outline.
     */
    public void drawContent(Canvas canvas) {
        // Performs the same matrix rebuild and bounds bookkeeping as draw, then draws through
        // drawMaskedBitmap with no border.
        if (bitmap != null && !bitmap.isRecycled()) {
            getMatrix().reset();
            getMatrix().postScale(getScale(), getScale(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            getMatrix().postScale(flipScale, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            getMatrix().postRotate(getRotation(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            getMatrix().postTranslate(getTranslateX() + getOriginX(), getTranslateY() + getOriginY());
            getMatrix().mapPoints(getDstPoints(), getSrcPoints());
            boolean outSide = isOutside(getDstPoints());
            ItemParentUtilsKt.checkInParent(this, outSide);
            if (outSide) {
                if (isFocused()) {
                    setSelected(false);
                    resetOutOfBounds();
                    setOutOfBounds(false);
                    setPositionSaved(false);
                }
                if (!isPositionSaved()) {
                    setOutOfBounds(true);
                    syncOffsetToPosition();
                    setPositionSaved(true);
                }
            } else {
                setPositionSaved(false);
                setOutOfBounds(false);
            }
            drawMaskedBitmap(canvas, bitmap, getMatrix(), alphaPaint);
        }
    }

    // ==================== Copy ====================

    /**
     * Static helper that copies the sticker state from one item to another.
     */
    public static void copyState(StickerStaticItem from, StickerStaticItem to) {
        // The target gets its own new matrix. The bitmap, stickerId, hasExtra, extra, layerIndex,
        // minSize and outlineHidden are not copied, so the target must get its bitmap in another
        // way.
        to.setMatrix(new Matrix());
        to.anchorX = from.anchorX;
        to.anchorY = from.anchorY;
        to.flipScale = from.flipScale;
        to.setFrame(from.getFrame());
        to.setTranslateX(from.getTranslateX());
        to.setTranslateY(from.getTranslateY());
        to.setRotation(from.getRotation());
        to.setOutOfBounds(from.isOutOfBounds());
        to.setSelected(from.isSelected());
        to.setScale(from.getScale());
        to.setPaint(from.getPaint());
        to.setWidth(from.getWidth());
        to.setHeight(from.getHeight());
        to.offsetX = from.offsetX;
        to.filePath = from.filePath;
        to.isPathBased = from.isPathBased;
        to.pinned = from.pinned;
        to.hidden = from.hidden;
        to.setCanvasWidth(from.getCanvasWidth());
        to.setCanvasHeight(from.getCanvasHeight());
        to.strokeWidth = from.strokeWidth;
        // Alpha is set twice; the later setAlpha(from.alpha) is the value that remains.
        to.setAlpha(from.getItemAlpha());
        to.anchorRatio = from.anchorRatio;
        to.tag = from.tag;
        to.label = from.label;
        to.stickerInfo = from.stickerInfo;
        to.styleType = from.styleType;
        to.groupId = from.groupId;
        to.groupIndex = from.groupIndex;
        // When the source has a wipeout editor, the target gets the editor returned by its copy()
        // method.
        to.wipeout = from.wipeout == null ? null : from.wipeout.copy();
        to.upscaled = from.upscaled;
        to.setAlpha(from.alpha);
    }

    /**
     * Creates a StickerItem carrying a copy of this item's state.
     */
    public StickerStaticItem createCopy(Context context) {
        // The copy is always a StickerItem, whatever subclass this item is.
        StickerItem item = new StickerItem(context);
        copyState(this, item);
        return item;
    }

    // ==================== Shared methods ====================

    @Override
    public void translate(float dx, float dy) {
        setTranslateY(getTranslateY() + dy);
        setTranslateX(getTranslateX() + dx);
    }

    @Override
    public boolean scaleBy(float scale) {
        // Tries the scale on a copy of the matrix about the current center (destination indices
        // 16, 17) and measures the left edge (0 to 12) and top edge (0 to 4). The longer one may
        // not exceed the canvas's longer side, or three times that for styleType 5. On a 1080x1920
        // canvas, an 1800 px edge scaled by 1.1 becomes 1980 > 1920, so it returns false and the
        // scale stays unchanged.
        Matrix matrix = new Matrix(getMatrix());
        matrix.postScale(scale, scale, getDstPoints()[16], getDstPoints()[17]);
        float[] tmpPoints = getSrcPoints().clone();
        matrix.mapPoints(tmpPoints, getSrcPoints());
        float size = distance(tmpPoints[0], tmpPoints[1], tmpPoints[12], tmpPoints[13]);
        float size2 = distance(tmpPoints[0], tmpPoints[1], tmpPoints[4], tmpPoints[5]);
        size = Math.max(size, size2);
        int stdNum = getCanvasHeight() >= getCanvasWidth() ? getCanvasHeight() : getCanvasWidth();
        if (styleType == 5) {
            stdNum *= 3;
        }
        if (size <= stdNum) {
            float lastScale = getScale() * scale;
            // Going from 2.4 with a factor of 1.1 gives 2.64, which takes this branch the first
            // time only: replaceBitmap is called with null and the scale drops to 1 instead of
            // 2.64. After that the 2.5 check no longer applies.
            if (!upscaled && lastScale > 2.5f) {
                upscaled = true;
                replaceBitmap((Bitmap) null);
                setScale(1f);
            } else {
                setScale(lastScale);
            }
            setLastScale(getScale());
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        // The bitmap is only nulled when it was still unrecycled; the wipeout editor is released
        // but the field keeps its reference.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (wipeout != null) {
            wipeout.release();
        }
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public boolean isOutside(float[] points) {
        // A center strictly inside the canvas means the sticker counts as inside; the edges 0 and
        // the canvas size count as outside.
        if (points[16] > 0 && points[16] < getCanvasWidth() && points[17] > 0 && points[17] < getCanvasHeight()) {
            return false;
        }
        // Otherwise the eight perimeter points are pulled toward the center by a factor of 0.3, or
        // 0.3 times the scale when the scale is above 1, capped at 0.7. Scale 2 gives 0.6 and
        // scale 3 gives 0.9, which is capped to 0.7. If any pulled-in point lies on the canvas,
        // the sticker is not outside.
        float factor = 0.3f;
        if (getScale() > 1) {
            factor = 0.3f * getScale();
        }
        if (factor > 0.7f) {
            factor = 0.7f;
        }
        float[] tmps2 = new float[18];
        getTempMatrix().reset();
        getTempMatrix().postScale(factor, factor, points[16], points[17]);
        getTempMatrix().mapPoints(tmps2, points);
        if (tmps2[0] > 0 && tmps2[0] < getCanvasWidth() && tmps2[1] > 0 && tmps2[1] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[2] > 0 && tmps2[2] < getCanvasWidth() && tmps2[3] > 0 && tmps2[3] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[4] > 0 && tmps2[4] < getCanvasWidth() && tmps2[5] > 0 && tmps2[5] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[6] > 0 && tmps2[6] < getCanvasWidth() && tmps2[7] > 0 && tmps2[7] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[8] > 0 && tmps2[8] < getCanvasWidth() && tmps2[9] > 0 && tmps2[9] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[10] > 0 && tmps2[10] < getCanvasWidth() && tmps2[11] > 0 && tmps2[11] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[12] > 0 && tmps2[12] < getCanvasWidth() && tmps2[13] > 0 && tmps2[13] < getCanvasHeight()) {
            return false;
        }
        if (tmps2[14] > 0 && tmps2[14] < getCanvasWidth() && tmps2[15] > 0 && tmps2[15] < getCanvasHeight()) {
            return false;
        }
        return true;
    }

    /**
     * The translation is truncated to whole pixels, so 12.9 is saved as 12.
     */
    public void syncOffsetToPosition() {
        setSavedX((int) getTranslateX());
        setSavedY((int) getTranslateY());
    }

    @Override
    public void resetOutOfBounds() {
        setOutOfBounds(false);
        setPositionSaved(false);
        // After clearing both flags, this calls the onBoundsReset hook.
        onBoundsReset();
    }

    public boolean isSameSticker(StickerItem toUpdateItem) {
        // A null argument, or one path-based and one not, gives false. Path-based stickers match
        // by file path ignoring case; the others match by equal groupId and groupIndex.
        boolean updated = false;
        if (toUpdateItem == null) {
            return updated;
        }
        if (isPathBased && toUpdateItem.isPathBased) {
            if (filePath != null && filePath.equalsIgnoreCase(toUpdateItem.filePath)) {
                updated = true;
            }
        }
        if (!isPathBased && !toUpdateItem.isPathBased) {
            if (groupId != null && groupId.equals(toUpdateItem.groupId) && groupIndex == toUpdateItem.groupIndex) {
                updated = true;
            }
        }
        return updated;
    }

    // ==================== Coordinate helpers ====================

    @Override
    public float[] getLeftTopPoint(int orientation, int lastOrientation) {
        // When mirrored, the mesh's top-right point (indices 4, 5) appears on screen at the
        // top-left, so the flipped corners are swapped.
        if (flipScale == -1) {
            return mapCornerPoint(getDstPoints()[FLIP_TOP_RIGHT_X], getDstPoints()[FLIP_TOP_RIGHT_Y],
                    orientation, lastOrientation);
        }
        return super.getLeftTopPoint(orientation, lastOrientation);
    }

    @Override
    public float[] getRightTopPoint(int orientation, int lastOrientation) {
        if (flipScale == -1) {
            return mapCornerPoint(getDstPoints()[FLIP_TOP_LEFT_X], getDstPoints()[FLIP_TOP_LEFT_Y],
                    orientation, lastOrientation);
        }
        return super.getRightTopPoint(orientation, lastOrientation);
    }

    @Override
    public float[] getRightBottomPoint(int orientation, int lastOrientation) {
        if (flipScale == -1) {
            return mapCornerPoint(getDstPoints()[FLIP_BOTTOM_LEFT_X], getDstPoints()[FLIP_BOTTOM_LEFT_Y],
                    orientation, lastOrientation);
        }
        return super.getRightBottomPoint(orientation, lastOrientation);
    }

    /**
     * Indices into the nine-point mesh array built in initMeshPoints.
     */
    private static final int FLIP_TOP_RIGHT_X = 4;
    private static final int FLIP_TOP_RIGHT_Y = 5;
    private static final int FLIP_TOP_LEFT_X = 0;
    private static final int FLIP_TOP_LEFT_Y = 1;
    private static final int FLIP_BOTTOM_LEFT_X = 12;
    private static final int FLIP_BOTTOM_LEFT_Y = 13;

    // ==================== Bitmap loading ====================

    Bitmap decodeSampled(String filePath, int w, int h) {
        // Returns null unless both w and h are positive, and any exception from the pool decode is
        // caught and also gives null.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.filePath, op);
        Bitmap bitmap = null;
        if (w > 0 && h > 0) {
            try {
                bitmap = BitmapPool.getInstance().decodeBitmap(filePath, h, w, -1, false);
            } catch (Exception e) {
            }
        }
        return bitmap;
    }
}
