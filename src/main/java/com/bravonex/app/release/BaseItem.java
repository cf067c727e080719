/*
 * Keeps the transform and editing state shared by every item on the editor canvas, and gives
 * subclasses default behaviour to override. The matrix maps the nine item-space points in
 * srcPoints to canvas points in dstPoints. getCenter, the corner getters and contains all read
 * dstPoints, so updateMappedPoints or updateBounds has to run after the matrix changes. Gestures
 * change the translate, scale and rotation fields, and nothing here rebuilds the matrix from them.
 * Many getter and setter pairs share one field under different names, listeners are redrawn from a
 * snapshot, and draft JSON carries only translation, rotation and scale.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An item placed on the editor canvas (sticker, text, watermark, free-grid photo). Its shape is nine
 * points (corners, edge midpoints and centre, 18 floats): srcPoints in item space, dstPoints on the canvas.
 */
public abstract class BaseItem {
    /** Marks items that can be drawn as an outline only. */
    public interface BorderOnlyItem {
        void setDrawContent(boolean drawContent);
    }

    /** An item that follows another one and redraws when that one changes. */
    public interface ItemListener {
        /**
         * forceRedraw is passed through unchanged from notifyListeners.
         */
        void redraw(boolean forceRedraw);
    }

    private final Context context;
    /**
     * setMatrix and setItemMatrix replace this reference rather than copy it, so later changes to
     * a passed Matrix move this item too.
     */
    private Matrix matrix = new Matrix();
    /**
     * There is one scratch matrix per item, and every getTempMatrix call hands out this same
     * instance.
     */
    private final Matrix tempMatrix = new Matrix();
    /**
     * Stored as x, y pairs: indices 0, 4, 8 and 12 are the left-top, right-top, right-bottom and
     * left-bottom corners, 16 and 17 are the centre, and 2, 6, 10 and 14 are the edge midpoints
     * between the corners.
     */
    private float[] srcPoints = new float[18];
    /**
     * Holds the canvas positions of srcPoints and is current only since the last
     * updateMappedPoints call; mapPoints fills it from srcPoints pair by pair, so both arrays hold
     * 18 floats.
     */
    private float[] dstPoints = new float[18];
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF frame = new RectF();
    /**
     * addListener keeps this list free of duplicates, and release empties it.
     */
    private final List<ItemListener> listeners = new ArrayList<>();

    /**
     * One field stands behind the canvas, parent and layout size accessors, so setting any of them
     * changes what all of them report.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * The unscaled item size, also exposed as itemWidth and itemHeight; getScaledWidth multiplies
     * it by scale only and leaves baseScale and densityScale out.
     */
    private int width;
    private int height;
    private int initWidth;
    private int initHeight;
    private float curWidth;
    private float curHeight;
    private float[] currentCenter = new float[2];
    /**
     * Set by setInitialX and setLeft. getTransX adds translateX to it and setTransX solves for
     * translateX, so translate and setTransX leave the origin fixed.
     */
    private float originX;
    private float originY;
    private float translateX;
    /**
     * The movement on top of originX. translate, moveBy and setTransX change it, and the draft
     * JSON saves it.
     */
    private float translateY;
    private float offsetX;
    private float offsetY;
    private float parentOffsetX;
    private float parentOffsetY;
    private float centerX;
    private float centerY;
    private float rotation;
    private float totalRotation;
    private float offsetDegree;
    private float baseDegree;
    private float scale = 1f;
    /**
     * scaleBy keeps lastScale equal to scale after each step; setScale alone does not.
     */
    private float lastScale = 1f;
    private float baseScale = 1f;
    private float densityScale = 1f;
    /**
     * onBoundsReset copies these into translateX and translateY.
     */
    private int savedX;
    private int savedY;
    /**
     * restoreSavedOffset copies these into offsetX and offsetY, and so do resetState and reset
     * through it.
     */
    private int savedOffsetX;
    private int savedOffsetY;
    /**
     * resetPosition copies these into centerX and centerY.
     */
    private int lastX;
    private int lastY;
    /**
     * 255 is fully opaque in the 0 to 255 alpha range.
     */
    private int itemAlpha = 255;
    private String imgPath;
    private int imgId;
    private ItemType itemType;
    private boolean fromDraft;
    private boolean drawContent = true;
    private boolean flipped;

    private boolean selected;
    private boolean outOfBounds;
    private boolean showOutOfBounds;
    private boolean positionSaved;
    private boolean rotationSnapped;
    private boolean gridLocked;
    private boolean locked;
    private boolean edited;
    /**
     * Starts true, so a selected item shows its border until edit mode is turned off.
     */
    private boolean editMode = true;
    private boolean needReset;
    private boolean resetPending;
    private boolean changing;
    /**
     * Null when no correction is pending; applyInParentOffset clears it.
     */
    private PointF inParentOffset;
    private Point touchPoint;
    private boolean onTop;
    private boolean atBottom;

    public BaseItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // ---- transform ----

    public Matrix getMatrix() {
        return matrix;
    }

    public Matrix getItemMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setItemMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public Matrix getTempMatrix() {
        return tempMatrix;
    }

    public float[] getSrcPoints() {
        return srcPoints;
    }

    public void setSrcPoints(float[] points) {
        // Stores the caller's array itself, which needs at least 18 floats because getCenter reads
        // indices 16 and 17.
        this.srcPoints = points;
    }

    public float[] getDstPoints() {
        return dstPoints;
    }

    public void setDstPoints(float[] points) {
        this.dstPoints = points;
    }

    public float[] getSrcPs() {
        // Returns the same array as getSrcPoints under another name; getDstPs and getDstPoints
        // share an array the same way.
        return srcPoints;
    }

    public void setSrcPs(float[] points) {
        this.srcPoints = points;
    }

    public float[] getDstPs() {
        return dstPoints;
    }

    public void setDstPs(float[] points) {
        this.dstPoints = points;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getTotalRotation() {
        return totalRotation;
    }

    public void setTotalRotation(float totalRotation) {
        this.totalRotation = totalRotation;
    }

    public boolean isRotationSnapped() {
        return rotationSnapped;
    }

    public void setRotationSnapped(boolean rotationSnapped) {
        this.rotationSnapped = rotationSnapped;
    }

    public float getOffsetDegree() {
        return offsetDegree;
    }

    public void setOffsetDegree(float offsetDegree) {
        this.offsetDegree = offsetDegree;
    }

    public float getBaseDegree() {
        return baseDegree;
    }

    public void setBaseDegree(float baseDegree) {
        this.baseDegree = baseDegree;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScaleRatio() {
        return scale;
    }

    public void setScaleRatio(float scale) {
        // Goes through setScale, as scaleBy does, so a subclass override of setScale runs on every
        // one of these paths.
        setScale(scale);
    }

    public float getLastScale() {
        return lastScale;
    }

    public void setLastScale(float lastScale) {
        this.lastScale = lastScale;
    }

    public float getLastScaleRatio() {
        return lastScale;
    }

    public void setLastScaleRatio(float lastScale) {
        this.lastScale = lastScale;
    }

    public float getBaseScale() {
        return baseScale;
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    public float getDensityScale() {
        return densityScale;
    }

    public void setDensityScale(float densityScale) {
        this.densityScale = densityScale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    /** The item's whole offset: its left/top (setLeft/setTop) plus the translation. */
    public float getTransX() {
        return originX + translateX;
    }

    public void setTransX(float x) {
        // Inverse of getTransX: with originX 40, setTransX(100) stores translateX 60, and
        // getTransX then reads 100 again.
        this.translateX = x - originX;
    }

    public void setTransY(float y) {
        this.translateY = y - originY;
    }

    public float getTransY() {
        return originY + translateY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getParentOffsetX() {
        return parentOffsetX;
    }

    public float getParentOffsetY() {
        return parentOffsetY;
    }

    public void setParentOffset(float x, float y) {
        this.parentOffsetX = x;
        this.parentOffsetY = y;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public void setInitialX(float x) {
        this.originX = x;
    }

    public void setInitialY(float y) {
        this.originY = y;
    }

    public void setLeft(float left) {
        this.originX = left;
    }

    public void setTop(float top) {
        this.originY = top;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    /** The item's centre on the canvas (x, y), the last of its nine mapped points. */
    public float[] getCenter() {
        // Builds a fresh array on each call from dstPoints, so the result lags until
        // updateMappedPoints runs after a matrix change.
        return new float[]{dstPoints[16], dstPoints[17]};
    }

    public float[] getCurrentCenter() {
        return currentCenter;
    }

    public void setCurrentCenter(float[] center) {
        // Keeps the caller's array rather than a copy.
        this.currentCenter = center;
    }

    public void setLastX(int lastX) {
        this.lastX = lastX;
    }

    public void setLastY(int lastY) {
        this.lastY = lastY;
    }

    public int getLastX() {
        return lastX;
    }

    public int getLastY() {
        return lastY;
    }

    /** Moves the item back to the position recorded by setLastX/setLastY. */
    public void resetPosition() {
        // Only the centre and the offset are reset; translateX, translateY, scale and rotation
        // stay as they are.
        centerX = lastX;
        centerY = lastY;
        offsetX = 0f;
        offsetY = 0f;
    }

    public void setSavedX(int savedX) {
        this.savedX = savedX;
    }

    public void setSavedY(int savedY) {
        this.savedY = savedY;
    }

    public int getSavedX() {
        return savedX;
    }

    public int getSavedY() {
        return savedY;
    }

    public void setSavedOffsetX(int x) {
        this.savedOffsetX = x;
    }

    public void setSavedOffsetY(int y) {
        this.savedOffsetY = y;
    }

    /** Puts the item back where it was before it was dragged off the canvas. */
    public void restoreSavedOffset() {
        // The offsets are saved as whole pixels, so the restored offset has no fractional part.
        this.offsetX = savedOffsetX;
        this.offsetY = savedOffsetY;
    }

    // ---- size ----

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public int getParentWidth() {
        return canvasWidth;
    }

    public void setParentWidth(int w) {
        this.canvasWidth = w;
    }

    public int getParentHeight() {
        return canvasHeight;
    }

    public void setParentHeight(int h) {
        this.canvasHeight = h;
    }

    public int getLayoutWidth() {
        return canvasWidth;
    }

    public void setLayoutWidth(int w) {
        this.canvasWidth = w;
    }

    public int getLayoutHeight() {
        return canvasHeight;
    }

    public void setLayoutHeight(int h) {
        this.canvasHeight = h;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getItemWidth() {
        return width;
    }

    public void setItemWidth(int width) {
        this.width = width;
    }

    public int getItemHeight() {
        return height;
    }

    public void setItemHeight(int height) {
        this.height = height;
    }

    public int getInitWidth() {
        return initWidth;
    }

    public void setInitWidth(int initWidth) {
        this.initWidth = initWidth;
    }

    public int getInitHeight() {
        return initHeight;
    }

    public void setInitHeight(int initHeight) {
        this.initHeight = initHeight;
    }

    public float getCurWidth() {
        return curWidth;
    }

    public void setCurWidth(float curWidth) {
        this.curWidth = curWidth;
    }

    public float getCurHeight() {
        return curHeight;
    }

    public void setCurHeight(float curHeight) {
        this.curHeight = curHeight;
    }

    public float getCurrentWidth() {
        return curWidth;
    }

    public void setCurrentWidth(float w) {
        this.curWidth = w;
    }

    public float getCurrentHeight() {
        return curHeight;
    }

    public void setCurrentHeight(float h) {
        this.curHeight = h;
    }

    public float getScaledWidth() {
        // Example: width 200 at scale 1.5 gives 300.
        return width * scale;
    }

    public float getScaledHeight() {
        return height * scale;
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }

    // Package-private: watermark subclasses elsewhere declare a `paint` property of their own.
    Paint getPaint() {
        return paint;
    }

    void setPaint(Paint paint) {
        this.paint = paint;
    }

    public int getItemAlpha() {
        return itemAlpha;
    }

    public void setItemAlpha(int alpha) {
        this.itemAlpha = alpha;
    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public boolean isFromDraft() {
        return fromDraft;
    }

    public void setFromDraft(boolean fromDraft) {
        this.fromDraft = fromDraft;
    }

    public boolean isDrawContent() {
        return drawContent;
    }

    public void setDrawContent(boolean drawContent) {
        this.drawContent = drawContent;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    // ---- state ----

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFocused() {
        // Reads the same flag as isSelected; focus has no state of its own.
        return selected;
    }

    /** The selection border is drawn while the item is selected and in edit mode. */
    public boolean isBorderVisible() {
        return selected && editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isOutOfBounds() {
        return outOfBounds;
    }

    public void setOutOfBounds(boolean outOfBounds) {
        this.outOfBounds = outOfBounds;
    }

    public boolean getOutside() {
        // getOutside, isOutside and setOutside share outOfBounds with isOutOfBounds, and
        // setShowOutsideTip writes showOutOfBounds in the same way.
        return outOfBounds;
    }

    public boolean isOutside() {
        return outOfBounds;
    }

    public void setOutside(boolean outside) {
        this.outOfBounds = outside;
    }

    public void setShowOutOfBounds(boolean show) {
        this.showOutOfBounds = show;
    }

    public void setShowOutsideTip(boolean show) {
        this.showOutOfBounds = show;
    }

    public boolean isShowOutOfBounds() {
        return showOutOfBounds;
    }

    public boolean isPositionSaved() {
        return positionSaved;
    }

    public void setPositionSaved(boolean positionSaved) {
        this.positionSaved = positionSaved;
    }

    public boolean isResetPending() {
        return resetPending;
    }

    public boolean getResetPending() {
        return resetPending;
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
    }

    public boolean isNeedReset() {
        return needReset;
    }

    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isGridLocked() {
        return gridLocked;
    }

    public void setGridLocked(boolean gridLocked) {
        this.gridLocked = gridLocked;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setChanging(boolean changing) {
        this.changing = changing;
    }

    public boolean isChanging() {
        return changing;
    }

    public boolean isSelectable() {
        // These are defaults that subclasses can override to opt out of selection or editing, or
        // to report text mode.
        return true;
    }

    public boolean isEditable() {
        return true;
    }

    public boolean isTextMode() {
        return false;
    }

    /** The last touch on the item while it is dragged; drags move it by the distance from here. */
    public Point getTouchPoint() {
        return touchPoint;
    }

    public void setTouchPoint(Point touchPoint) {
        this.touchPoint = touchPoint;
    }

    /** Set by the canvas when the item becomes the topmost / the bottom one of its items. */
    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
    }

    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    public PointF getInParentOffset() {
        return inParentOffset;
    }

    public void setInParentOffset(PointF offset) {
        this.inParentOffset = offset;
    }

    /** Moves the item by the offset that brings it back inside its parent, once. */
    public void applyInParentOffset(PointF offset) {
        // Moves by the argument, not by the stored field, then clears the stored offset either
        // way; a null argument throws NullPointerException.
        translate(offset.x, offset.y);
        inParentOffset = null;
    }

    // ---- listeners ----

    public void addListener(ItemListener listener) {
        // contains compares with equals, so a listener equal to one already held is not added
        // again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ItemListener listener) {
        // Removes one matching entry, and the duplicate check in addListener means there is at
        // most one.
        listeners.remove(listener);
    }

    protected void notifyListeners(boolean forceRedraw) {
        // Iterates over a copy, so a listener can add or remove listeners inside redraw without a
        // ConcurrentModificationException.
        for (ItemListener l : new ArrayList<>(listeners)) {
            l.redraw(forceRedraw);
        }
    }

    // ---- geometry ----

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // Euclidean distance: (0, 0) to (3, 4) gives 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public float getDistance(float x1, float y1, float x2, float y2) {
        // The instance form of the static distance, for callers that hold an item.
        return distance(x1, y1, x2, y2);
    }

    /** Refreshes the item's mapped points (and, for subclasses, its bounds) before handles are placed. */
    public void updateBounds() {
        updateMappedPoints(false);
    }

    /** Maps the canvas points through the item matrix. */
    public void updateMappedPoints(boolean setNull) {
        // mapPoints writes into the existing dstPoints array, so arrays handed out earlier by
        // getDstPoints see the new values.
        matrix.mapPoints(dstPoints, srcPoints);
    }

    /**
     * A corner point for a button, given in the current orientation; when the canvas was rotated
     * since (orientation differs from lastOrientation) the point is turned by the difference in
     * quarter turns around the canvas centre.
     */
    public float[] mapCornerPoint(float x, float y, int orientation, int lastOrientation) {
        float[] p = {x, y};
        // Java's % keeps the sign, so the difference is folded into 0 to 3. Orientation 0 after
        // lastOrientation 3 gives (-3 + 4) % 4 = 1, a turn of 90 degrees.
        int turns = ((orientation - lastOrientation) % 4 + 4) % 4;
        if (turns != 0) {
            Matrix m = new Matrix();
            // Positive degrees turn clockwise on screen because Android's y axis points down; the
            // pivot is the canvas centre taken from canvasWidth and canvasHeight.
            m.postRotate(90f * turns, canvasWidth / 2f, canvasHeight / 2f);
            m.mapPoints(p);
        }
        return p;
    }

    public float[] getLeftTopPoint(int orientation, int lastOrientation) {
        // The corner getters read dstPoints indices 0, 4, 8 and 12, so the mapped points must be
        // current.
        return mapCornerPoint(dstPoints[0], dstPoints[1], orientation, lastOrientation);
    }

    public float[] getRightTopPoint(int orientation, int lastOrientation) {
        return mapCornerPoint(dstPoints[4], dstPoints[5], orientation, lastOrientation);
    }

    public float[] getRightBottomPoint(int orientation, int lastOrientation) {
        return mapCornerPoint(dstPoints[8], dstPoints[9], orientation, lastOrientation);
    }

    public float[] getLeftBottomPoint(int orientation, int lastOrientation) {
        return mapCornerPoint(dstPoints[12], dstPoints[13], orientation, lastOrientation);
    }

    /** Where a button bitmap of the given size is drawn so that it is centred on (x, y). */
    public float[] generateTouchPoint(float x, float y, int width, int height) {
        // Example: centre (100, 50) with a 40x40 button gives a top-left of (80, 30).
        return new float[]{x - width / 2f, y - height / 2f};
    }

    public float[] generateLeftTopPoint(int width, int height) {
        return generateTouchPoint(dstPoints[0], dstPoints[1], width, height);
    }

    public float[] generateRightTopPoint(int width, int height) {
        return generateTouchPoint(dstPoints[4], dstPoints[5], width, height);
    }

    public float[] generateRightBottomPoint(int width, int height) {
        return generateTouchPoint(dstPoints[8], dstPoints[9], width, height);
    }

    public float[] generateLeftBottomPoint(int width, int height) {
        return generateTouchPoint(dstPoints[12], dstPoints[13], width, height);
    }

    /** True when (x, y) lies inside the quadrilateral of the four mapped corners. */
    public boolean contains(float x, float y) {
        // Only the four corners form the polygon; the midpoint and centre pairs are skipped.
        int[] idx = {0, 4, 8, 12};
        boolean inside = false;
        // An even-odd ray test: each edge from j to i, starting with left-bottom to left-top, that
        // a rightward ray from the point crosses flips inside.
        for (int i = 0, j = 3; i < 4; j = i++) {
            float xi = dstPoints[idx[i]], yi = dstPoints[idx[i] + 1];
            float xj = dstPoints[idx[j]], yj = dstPoints[idx[j] + 1];
            // The division runs only when yi and yj lie on opposite sides of y, so yj - yi is
            // never zero; a point exactly on an edge may count either way.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ---- edits ----

    public void translate(float dx, float dy) {
        // Adds to the stored translation only; the matrix and dstPoints stay as they are.
        translateX += dx;
        translateY += dy;
    }

    public void moveBy(float dx, float dy) {
        translate(dx, dy);
    }

    public boolean scaleBy(float factor) {
        // Multiplies the current scale: scale 2 with factor 0.5 gives 1. lastScale follows the new
        // value, and the result is always true.
        setScale(scale * factor);
        lastScale = scale;
        return true;
    }

    public void rotateBy(float degrees) {
        setRotation(rotation + degrees);
    }

    public void rotateByFloat(float radians) {
        // Radians are converted first, so a quarter turn of about 1.5708 radians adds 90 degrees.
        setRotation(rotation + (float) Math.toDegrees(radians));
    }

    public void setFlipped(boolean flipped) {
        // Mirrors srcPoints in place about the x of the item-space centre at index 16: with a
        // centre x of 100, a point at x 40 moves to 160. The points flip only when the state
        // changes, so passing the same value again does nothing. dstPoints follow only after
        // updateMappedPoints, and flipH is not touched.
        float cx = srcPoints[16];
        Matrix m = new Matrix();
        m.postScale(-1f, 1f, cx, 0f);
        if (flipped != this.flipped) {
            m.mapPoints(srcPoints);
            this.flipped = flipped;
        }
    }

    public void resetOutOfBounds() {
        // Clears both flags first, then lets onBoundsReset move the item; the base onBoundsReset
        // takes the translation back to savedX and savedY.
        outOfBounds = false;
        positionSaved = false;
        onBoundsReset();
    }

    /** Called after the item was brought back inside the canvas. */
    protected void onBoundsReset() {
        translateX = savedX;
        translateY = savedY;
    }

    public void resetState() {
        // Clears both out-of-bounds flags and restores the saved offset; positionSaved and the
        // translation stay as they are.
        outOfBounds = false;
        showOutOfBounds = false;
        restoreSavedOffset();
    }

    public void reset() {
        // Also resets scale, lastScale and rotation on top of what resetState does; the
        // translation, baseScale and the flips are kept.
        resetState();
        scale = 1f;
        lastScale = 1f;
        rotation = 0f;
    }

    // ---- drawing ----

    public void draw(Canvas canvas) {
        // draw only delegates, so a subclass can override drawItem for the content or draw to add
        // more around it.
        drawItem(canvas);
    }

    public void drawItem(Canvas canvas) {
        // save and restore keep the item matrix from leaking into later drawing; the base draws a
        // width by height rectangle in item space with paint.
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.restore();
    }

    public void recycleBitmap() {
        // The base holds no bitmap, so recycleBitmap and release both only drop listeners, after
        // which notifyListeners reaches nobody.
        release();
    }

    public void release() {
        listeners.clear();
    }

    // ---- copy and drafts ----

    public BaseItem duplicate(Context context) {
        // Every copy name ends in copy, which the base refuses with an
        // UnsupportedOperationException naming the class, so copying works only where a subclass
        // overrides copy.
        return copy(context);
    }

    public BaseItem copy(Context context) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be copied");
    }

    public BaseItem duplicateObject(Context context) {
        return copy(context);
    }

    public Object cloneItem(Context context) {
        // Returns Object, so callers cast the result.
        return duplicate(context);
    }

    /**
     * These integer flip flags are separate from the flipped boolean that setFlipped keeps, and
     * neither updates the other.
     */
    private int flipH;
    private int flipV;
    private int layer;
    private int maskType;

    /** 1 when the item is mirrored left-right. */
    public int getFlipH() { return flipH; }
    public void setFlipH(int flipH) { this.flipH = flipH; }
    /** 1 when the item is mirrored top-bottom. */
    public int getFlipV() { return flipV; }
    public void setFlipV(int flipV) { this.flipV = flipV; }
    /** Drawing order among the canvas items. */
    public int getLayer() { return layer; }
    public void setLayer(int layer) { this.layer = layer; }
    public int getMaskType() { return maskType; }
    public void setMaskType(int maskType) { this.maskType = maskType; }

    public void toDraftJson(JsonWriter out) throws IOException {
        // Writes the class's simple name and only translation, rotation and scale; the matrix,
        // size, flips, layer and flags are not saved.
        out.beginObject();
        out.name("class").value(getClass().getSimpleName());
        out.name("translateX").value(translateX);
        out.name("translateY").value(translateY);
        out.name("rotation").value(rotation);
        out.name("scale").value(scale);
        out.endObject();
    }

    public Object draftFromJson(JsonObject json) {
        // Missing keys keep their current values and class is not read back, so the right subclass
        // has to exist before this call; returns this.
        if (json.has("translateX")) translateX = json.get("translateX").getAsFloat();
        if (json.has("translateY")) translateY = json.get("translateY").getAsFloat();
        if (json.has("rotation")) rotation = json.get("rotation").getAsFloat();
        if (json.has("scale")) scale = json.get("scale").getAsFloat();
        return this;
    }
}
