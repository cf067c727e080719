/*
 * Lets the user drag a shared edge between collage shapes by moving a handle bitmap, and keeps
 * those shapes' corner points in step with the drag. The host first sets the edge ends with
 * setEndpoints and the layout with setLayout. Each hitTest call turns the touch into 0–100
 * percentages of the layout and picks a vertical, horizontal or slanted move from handleType and
 * the edge's direction. It moves the matching corners of every candidate shape in a working list
 * and refuses the whole move if any corner would reach the layout border or come within
 * snapThreshold of its partner corner. Otherwise the lists become the shapes' corners, bounds are
 * rebuilt and the host is told through onItemPicked(1). Candidate shapes are cached in
 * selectedShapes from the first move until clearCandidates empties the set.
 */
package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bravonex.app.R;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageDimensions;
import com.bravonex.baselib.util.MccUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 拼图拖动手柄
 */
public class SnapHandle {
    /**
     * Ends of the dragged edge, in the same percentage space as the shapes' corners; hitTest
     * dereferences both, so setEndpoints must be called before it.
     */
    protected PointF startPoint;
    protected PointF endPoint;
    /**
     * Supplies the items whose shapes may be moved and is notified after each committed move.
     */
    private ItemPickListener host;
    /**
     * Pixel size of the layout, used as the divisor when touch positions are turned into
     * percentages; a zero here gives infinite or NaN positions.
     */
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Padding subtracted from the touch position, together with a fixed 2 pixels, before the
     * percentage conversion.
     */
    private int paddingX;
    private int paddingY;
    /**
     * Offset that hitTest subtracts for handle types 0 and 3 and adds for types 1 and 2.
     */
    private float shiftX;
    private float shiftY;
    /**
     * Pixel area covered by the bitmap at the last draw, always at unscaled size.
     */
    protected RectF bounds;
    /**
     * Top-left pixel at which the bitmap is drawn; placeAt sets it so the bitmap is centred on the
     * given point.
     */
    protected float posX;
    protected float posY;
    /**
     * Chooses the icon (types 1 and 3 share one), the sign of the shift in hitTest, and the axis
     * of the move: types 0 and 2 move the edge in y, types 1 and 3 in x.
     */
    protected int handleType;
    /**
     * Gap read from ImageContainer in placeAt and added to the base threshold of 12.
     */
    private float innerSpace;
    /**
     * Shapes that the current drag moves; filled on the first move while empty and reused until
     * clearCandidates, so it must be cleared whenever a different edge is dragged.
     */
    protected HashSet<GridShape> selectedShapes;
    protected boolean enabled;
    /**
     * Set by applyScale and cleared by the next draw, so the scale matrix is applied to a single
     * frame only.
     */
    private boolean matrixDirty;
    /**
     * Smallest allowed gap, in percentage units, between a moved corner and its partner; 12 until
     * placeAt adds innerSpace.
     */
    private float snapThreshold;
    private Matrix transform;
    /**
     * Stays 0 when the bitmap could not be decoded, so placeAt then centres nothing and bounds are
     * empty.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    protected Bitmap handleBitmap;
    /**
     * Makes sure ImageContainer is told about a layout resize only once for each handle.
     */
    private boolean resized;

    protected SnapHandle(ItemPickListener host, int handleType) {
        this.bounds = new RectF();
        this.selectedShapes = new HashSet<>();
        this.snapThreshold = 12.0F;
        this.transform = new Matrix();
        this.resized = false;
        // Handle types 1 and 3 use one drawable and every other type uses the other.
        int resId = handleType != 1 && handleType != 3 ? R.drawable.icon_handle_p : R.drawable.icon_handle_l;

        // Decoding failures, out-of-memory included, are only logged; handleBitmap then stays null
        // and draw does nothing for this handle.
        try {
            // The drawable is decoded to fit a 30 dp square on this device.
            int size = MccUtils.dpToPx(TheApplication.getAppContext(), 30.0F);
            this.handleBitmap = ImageDimensions.decodeResource(TheApplication.getAppContext().getResources(), resId, size, size).getBitmap();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(this.handleBitmap != null && !this.handleBitmap.isRecycled()) {
            this.bitmapWidth = this.handleBitmap.getWidth();
            this.bitmapHeight = this.handleBitmap.getHeight();
        }

        this.handleType = handleType;
        this.host = host;
    }

    /**
     * Keeps the given PointF objects themselves, so later changes the caller makes to them are
     * seen by hitTest and by the connectivity search.
     */
    protected void setEndpoints(PointF start, PointF end) {
        this.startPoint = start;
        this.endPoint = end;
    }

    /**
     * Must be called before hitTest, because width and height are its divisors and the paddings
     * shift the touch position.
     */
    protected void setLayout(int width, int height, int padX, int padY) {
        this.layoutWidth = width;
        this.layoutHeight = height;
        this.paddingX = padX;
        this.paddingY = padY;
    }

    protected void setOffset(float x, float y) {
        this.shiftX = x;
        this.shiftY = y;
    }

    /**
     * After this, draw is a no-op; calling it twice does no harm thanks to the null check.
     */
    protected void releaseBitmap() {
        if(this.handleBitmap != null && !this.handleBitmap.isRecycled()) {
            this.handleBitmap.recycle();
        }

        this.handleBitmap = null;
    }

    /**
     * Draws nothing when the bitmap is missing or recycled. When a scale is pending, it is applied
     * inside save/restore so it never affects later drawing on the same canvas.
     */
    protected void draw(Canvas canvas) {
        if(this.handleBitmap != null && !this.handleBitmap.isRecycled()) {
            if(this.matrixDirty) {
                this.matrixDirty = false;
                canvas.save();
                canvas.concat(this.transform);
                canvas.drawBitmap(this.handleBitmap, this.posX, this.posY, null);
                canvas.restore();
                // bounds ignore the scale matrix and always cover the unscaled bitmap.
                this.bounds.set(this.posX, this.posY, this.posX + (float)this.bitmapWidth, this.posY + (float)this.bitmapHeight);
            } else {
                canvas.drawBitmap(this.handleBitmap, this.posX, this.posY, null);
                this.bounds.set(this.posX, this.posY, this.posX + (float)this.bitmapWidth, this.posY + (float)this.bitmapHeight);
            }
        }
    }

    /**
     * Centres the bitmap on the given pixel: with a 90×90 bitmap and point (100, 200), posX is 55
     * and posY is 155. It also sets the threshold, for example innerSpace 3 gives 15.
     */
    protected void placeAt(float x, float y) {
        this.posX = x - (float)this.bitmapWidth / 2.0F;
        this.posY = y - (float)this.bitmapHeight / 2.0F;
        this.innerSpace = ImageContainer.getInstance().getInner_space();
        this.snapThreshold = this.innerSpace + 12.0F;
    }

    protected void clearCandidates() {
        this.selectedShapes.clear();
    }

    /**
     * Resetting first keeps repeated scales from multiplying together; the pivot is the bitmap
     * centre at the current posX/posY, so placeAt must run before this.
     */
    protected void applyScale(float scale) {
        this.matrixDirty = true;
        this.transform.reset();
        this.transform.postScale(scale, scale, this.posX + (float)this.bitmapWidth / 2.0F, this.posY + (float)this.bitmapHeight / 2.0F);
    }

    /**
     * Applies a drag to the edge. It returns true when the move is refused and nothing is
     * committed, and false when the moved corners were committed and the host was notified.
     */
    protected synchronized boolean hitTest(float x, float y) {
        boolean result = false;
        // The touch point is moved into the layout's own pixel space; the shift is subtracted or
        // added depending on the handle type.
        switch(this.handleType) {
            case 0:
                x = x - this.shiftX - (float)this.paddingX - 2.0F;
                y = y - this.shiftY - (float)this.paddingY - 2.0F;
                break;
            case 1:
            case 2:
                x = x + this.shiftX - (float)this.paddingX - 2.0F;
                y = y + this.shiftY - (float)this.paddingY - 2.0F;
                break;
            case 3:
                x = x - this.shiftX - (float)this.paddingX - 2.0F;
                y = y - this.shiftY - (float)this.paddingY - 2.0F;
        }

        // Converts pixels to percentages of the layout: x = 300 with layoutWidth 600 gives
        // relativeX 50.
        float width = x * 100.0F;
        float relativeX = width / (float)this.layoutWidth;
        float height = y * 100.0F;
        float relativeY = height / (float)this.layoutHeight;
        // Edge direction in percentage units; a zero in either component means the edge is
        // axis-aligned and is handled without a slope.
        float deltaX = this.endPoint.x - this.startPoint.x;
        float deltaY = this.endPoint.y - this.startPoint.y;

        switch(this.handleType) {
            case 0:
            case 2:
                if(deltaX != 0.0F && deltaY != 0.0F) {
                    float slope = deltaY / deltaX;
                    // Intercept of the edge line y = slope·x + intercept through startPoint, used
                    // to find the corners that lie on the current edge.
                    float intercept = this.startPoint.y - this.startPoint.x * slope;
                    // The third argument is the intercept of the line with the edge's slope
                    // through the touch point, so the edge moves parallel to itself onto the
                    // finger.
                    result = this.snapToInverseSlope(slope, intercept, height / (float)this.layoutHeight - width / (float)this.layoutWidth * slope);
                    break;
                }

                // A straight edge moved by a type 0 or 2 handle keeps its direction and only
                // changes y, so only corners at startPoint.y move.
                result = this.snapToHorizontalLine(this.startPoint.y, relativeY);
                break;
            case 1:
            case 3:
                if(deltaX != 0.0F && deltaY != 0.0F) {
                    float slope = deltaY / deltaX;
                    float intercept = this.startPoint.y - this.startPoint.x * slope;
                    result = this.snapToSlope(slope, intercept, height / (float)this.layoutHeight - width / (float)this.layoutWidth * slope);
                    break;
                }

                // A straight edge moved by a type 1 or 3 handle only changes x, so corners
                // matching startPoint.x get relX.
                result = this.snapToVerticalLine(this.startPoint.x, relativeX);
        }

        return result;
    }

    /**
     * Moves every corner whose x lies within 0.5 of targetX to relX. Corners 0 and 1, and 2 and 3,
     * are checked as partners, so each shape needs at least four points in that order.
     */
    private boolean snapToVerticalLine(float targetX, float relX) {
        // Candidates are only gathered while the cache is empty; a shape matched by several
        // corners is still stored once because the set ignores duplicates.
        if(this.selectedShapes.size() == 0) {
            List<GridImage> items = this.host.getItems();
            if(items != null) {
                for(GridImage gridImg : items) {
                    GridShape shape = gridImg.gridConfig;
                    for(PointF point : shape.originalPoints) {
                        if(Math.abs(point.x - targetX) < 0.5F) {
                            this.selectedShapes.add(shape);
                        }
                    }
                }
            }
        }

        for(GridShape shape : this.selectedShapes) {
            // Moves are made in this list, not in originalPoints, so a refused move leaves the
            // shapes' committed corners as they were.
            ArrayList<PointF> points = shape.copyOriginalPoints();
            PointF p0 = points.get(0);
            PointF p1 = points.get(1);
            PointF p2 = points.get(2);
            PointF p3 = points.get(3);
            if(Math.abs(p0.x - targetX) < 0.5F) {
                p0.x = relX;
                // Refuses the whole move when the moved corner reaches the layout border or would
                // lie within snapThreshold of its partner in x.
                if(this.isNearX(p0, p1, relX)) {
                    return true;
                }
            }

            if(Math.abs(p1.x - targetX) < 0.5F) {
                p1.x = relX;
                if(this.isNearX(p1, p0, relX)) {
                    return true;
                }
            }

            if(Math.abs(p2.x - targetX) < 0.5F) {
                p2.x = relX;
                if(this.isNearX(p2, p3, relX)) {
                    return true;
                }
            }

            if(Math.abs(p3.x - targetX) < 0.5F) {
                p3.x = relX;
                if(this.isNearX(p3, p2, relX)) {
                    return true;
                }
            }

            // Stored so commitCandidates can install it once every shape has passed.
            shape.tempPoints = points;
        }

        this.commitCandidates();
        return false;
    }

    /**
     * Same steps as snapToVerticalLine, but on y; here corners 0 and 3, and 1 and 2, are the
     * partners checked for the minimum gap.
     */
    private boolean snapToHorizontalLine(float targetY, float relY) {
        if(this.selectedShapes.size() == 0) {
            List<GridImage> items = this.host.getItems();
            if(items != null) {
                for(GridImage gridImg : items) {
                    GridShape shape = gridImg.gridConfig;
                    for(PointF point : shape.originalPoints) {
                        if(Math.abs(point.y - targetY) < 0.5F) {
                            this.selectedShapes.add(shape);
                        }
                    }
                }
            }
        }

        for(GridShape shape : this.selectedShapes) {
            ArrayList<PointF> points = shape.copyOriginalPoints();
            PointF p0 = points.get(0);
            PointF p1 = points.get(1);
            PointF p2 = points.get(2);
            PointF p3 = points.get(3);
            if(Math.abs(p0.y - targetY) < 0.5F) {
                p0.y = relY;
                if(this.isNearY(p0, p3, relY)) {
                    return true;
                }
            }

            if(Math.abs(p1.y - targetY) < 0.5F) {
                p1.y = relY;
                if(this.isNearY(p1, p2, relY)) {
                    return true;
                }
            }

            if(Math.abs(p2.y - targetY) < 0.5F) {
                p2.y = relY;
                if(this.isNearY(p2, p1, relY)) {
                    return true;
                }
            }

            if(Math.abs(p3.y - targetY) < 0.5F) {
                p3.y = relY;
                if(this.isNearY(p3, p0, relY)) {
                    return true;
                }
            }

            shape.tempPoints = points;
        }

        this.commitCandidates();
        return false;
    }

    /**
     * Moves a slanted edge whose handle moves in x. It selects shapes with at least two corners on
     * the line, keeps only those linked to the edge ends, and cuts off shapes beyond four-corner
     * rows. Each corner on the line then slides along its side to the parallel line with intercept
     * relX.
     */
    private boolean snapToSlope(float slope, float intercept, float relX) {
        if(this.selectedShapes.size() == 0) {
            // Counts, across all shapes, how many corners on the line share each exact y value; a
            // count of 4 marks a row where the edge meets other edges.
            HashMap<Float, Integer> yCounts = new HashMap<>();
            List<GridImage> items = this.host.getItems();
            if(items != null) {
                for(GridImage gridImg : items) {
                    GridShape shape = gridImg.gridConfig;
                    int onLine = 0;
                    for(PointF point : shape.originalPoints) {
                        if(Math.abs(point.y - (point.x * slope + intercept)) < 0.5F) {
                            // Counting to exactly two adds each shape once, the moment its second
                            // corner is found on the line.
                            if(++onLine == 2) {
                                this.selectedShapes.add(shape);
                            }

                            if(yCounts.containsKey(point.y)) {
                                int count = yCounts.get(point.y) + 1;
                                yCounts.put(point.y, count);
                                continue;
                            }

                            yCounts.put(point.y, 1);
                        }
                    }
                }
            }

            HashSet<GridShape> connectedShapes = new HashSet<>();
            HashSet<PointF> reachedPoints = new HashSet<>();
            // The search spreads outward from the edge ends; every corner of a linked shape
            // becomes a new point that other shapes can attach to.
            reachedPoints.add(this.startPoint);
            reachedPoints.add(this.endPoint);
            int oldSize = this.selectedShapes.size();
            int prevSize;
            int newSize;

            // keep only the shapes linked to the handle's endpoints through shared corners
            do {
                prevSize = connectedShapes.size();
                for(GridShape shape : this.selectedShapes) {
                    boolean connected = false;
                    for(PointF point : shape.originalPoints) {
                        if(!connected) {
                            for(PointF reached : reachedPoints) {
                                if(Math.abs(point.x - reached.x) < 0.5F && Math.abs(point.y - reached.y) < 0.5F) {
                                    connectedShapes.add(shape);
                                    connected = true;
                                    break;
                                }
                            }
                        }
                    }

                    if(connected) {
                        for(PointF point : shape.originalPoints) {
                            reachedPoints.add(point);
                        }
                    }
                }

                // The loop stops when every candidate has been linked or when a pass links nothing
                // new; linked shapes are removed so they are not checked again.
                newSize = connectedShapes.size();
                this.selectedShapes.removeAll(connectedShapes);
            } while(newSize != oldSize && prevSize != newSize);

            this.selectedShapes = connectedShapes;
            PointF upper;
            PointF lower;
            // upper is the end with the smaller y, which is higher on screen.
            if(this.startPoint.y > this.endPoint.y) {
                upper = this.endPoint;
                lower = this.startPoint;
            } else {
                lower = this.endPoint;
                upper = this.startPoint;
            }

            // a y value where four corners lie on the line limits the segment; drop shapes beyond it
            for(Float rowKey : yCounts.keySet()) {
                float rowY = rowKey;
                if(yCounts.get(rowY) == 4) {
                    for(Float otherKey : yCounts.keySet()) {
                        float otherY = otherKey;
                        // A full row at or above the upper end limits the edge, so shapes with any
                        // corner higher than that row are dropped; the next check does the same
                        // below the lower end.
                        if(rowY <= upper.y && otherY < rowY) {
                            HashSet<GridShape> toRemove = new HashSet<>();
                            for(GridShape shape : this.selectedShapes) {
                                for(PointF point : shape.originalPoints) {
                                    // Exact float equality works here because the compared y
                                    // values are the same stored corner values that were used as
                                    // map keys.
                                    if(point.y == otherY) {
                                        toRemove.add(shape);
                                        break;
                                    }
                                }
                            }

                            this.selectedShapes.removeAll(toRemove);
                        }

                        if(rowY >= lower.y && otherY > rowY) {
                            HashSet<GridShape> toRemove = new HashSet<>();
                            for(GridShape shape : this.selectedShapes) {
                                for(PointF point : shape.originalPoints) {
                                    if(point.y == otherY) {
                                        toRemove.add(shape);
                                        break;
                                    }
                                }
                            }

                            this.selectedShapes.removeAll(toRemove);
                        }
                    }
                }
            }
        }

        // Each corner on the old line slides toward its partner along their shared side; any gap
        // smaller than snapThreshold refuses the whole move.
        for(GridShape shape : this.selectedShapes) {
            ArrayList<PointF> points = shape.copyOriginalPoints();
            PointF p0 = points.get(0);
            PointF p1 = points.get(1);
            PointF p2 = points.get(2);
            PointF p3 = points.get(3);
            if(Math.abs(p0.y - (p0.x * slope + intercept)) < 0.5F && this.moveAlongLine(p0, p1, slope, relX)) {
                return true;
            }

            if(Math.abs(p1.y - (p1.x * slope + intercept)) < 0.5F && this.moveAlongLine(p1, p0, slope, relX)) {
                return true;
            }

            if(Math.abs(p2.y - (p2.x * slope + intercept)) < 0.5F && this.moveAlongLine(p2, p3, slope, relX)) {
                return true;
            }

            if(Math.abs(p3.y - (p3.x * slope + intercept)) < 0.5F && this.moveAlongLine(p3, p2, slope, relX)) {
                return true;
            }

            shape.tempPoints = points;
        }

        this.commitCandidates();
        return false;
    }

    /**
     * Same gathering, linking and row trimming as snapToSlope, for handle types 0 and 2. Corners 0
     * and 3, and 1 and 2, are partners, and the gap is measured in y.
     */
    private boolean snapToInverseSlope(float slope, float intercept, float relY) {
        if(this.selectedShapes.size() == 0) {
            HashMap<Float, Integer> yCounts = new HashMap<>();
            List<GridImage> items = this.host.getItems();
            if(items != null) {
                for(GridImage gridImg : items) {
                    GridShape shape = gridImg.gridConfig;
                    int onLine = 0;
                    for(PointF point : shape.originalPoints) {
                        if(Math.abs(point.y - (point.x * slope + intercept)) < 0.5F) {
                            if(++onLine == 2) {
                                this.selectedShapes.add(shape);
                            }

                            if(yCounts.containsKey(point.y)) {
                                int count = yCounts.get(point.y) + 1;
                                yCounts.put(point.y, count);
                                continue;
                            }

                            yCounts.put(point.y, 1);
                        }
                    }
                }
            }

            HashSet<GridShape> connectedShapes = new HashSet<>();
            HashSet<PointF> reachedPoints = new HashSet<>();
            reachedPoints.add(this.startPoint);
            reachedPoints.add(this.endPoint);
            int oldSize = this.selectedShapes.size();
            int prevSize;
            int newSize;

            // keep only the shapes linked to the handle's endpoints through shared corners
            do {
                prevSize = connectedShapes.size();
                for(GridShape shape : this.selectedShapes) {
                    boolean connected = false;
                    for(PointF point : shape.originalPoints) {
                        if(!connected) {
                            for(PointF reached : reachedPoints) {
                                if(Math.abs(point.x - reached.x) < 0.5F && Math.abs(point.y - reached.y) < 0.5F) {
                                    connectedShapes.add(shape);
                                    connected = true;
                                    break;
                                }
                            }
                        }
                    }

                    if(connected) {
                        for(PointF point : shape.originalPoints) {
                            reachedPoints.add(point);
                        }
                    }
                }

                newSize = connectedShapes.size();
                this.selectedShapes.removeAll(connectedShapes);
            } while(newSize != oldSize && prevSize != newSize);

            this.selectedShapes = connectedShapes;
            PointF upper;
            PointF lower;
            if(this.startPoint.y > this.endPoint.y) {
                upper = this.endPoint;
                lower = this.startPoint;
            } else {
                lower = this.endPoint;
                upper = this.startPoint;
            }

            // a y value where four corners lie on the line limits the segment; drop shapes beyond it
            for(Float rowKey : yCounts.keySet()) {
                float rowY = rowKey;
                if(yCounts.get(rowY) == 4) {
                    for(Float otherKey : yCounts.keySet()) {
                        float otherY = otherKey;
                        if(rowY <= upper.y && otherY < rowY) {
                            HashSet<GridShape> toRemove = new HashSet<>();
                            for(GridShape shape : this.selectedShapes) {
                                for(PointF point : shape.originalPoints) {
                                    if(point.y == otherY) {
                                        toRemove.add(shape);
                                        break;
                                    }
                                }
                            }

                            this.selectedShapes.removeAll(toRemove);
                        }

                        if(rowY >= lower.y && otherY > rowY) {
                            HashSet<GridShape> toRemove = new HashSet<>();
                            for(GridShape shape : this.selectedShapes) {
                                for(PointF point : shape.originalPoints) {
                                    if(point.y == otherY) {
                                        toRemove.add(shape);
                                        break;
                                    }
                                }
                            }

                            this.selectedShapes.removeAll(toRemove);
                        }
                    }
                }
            }
        }

        for(GridShape shape : this.selectedShapes) {
            ArrayList<PointF> points = shape.copyOriginalPoints();
            PointF p0 = points.get(0);
            PointF p1 = points.get(1);
            PointF p2 = points.get(2);
            PointF p3 = points.get(3);
            // Partner pairs here match snapToHorizontalLine, since this handle moves the edge
            // mainly in y.
            if(Math.abs(p0.y - (p0.x * slope + intercept)) < 0.5F && this.moveAlongLineY(p0, p3, slope, relY)) {
                return true;
            }

            if(Math.abs(p1.y - (p1.x * slope + intercept)) < 0.5F && this.moveAlongLineY(p1, p2, slope, relY)) {
                return true;
            }

            if(Math.abs(p2.y - (p2.x * slope + intercept)) < 0.5F && this.moveAlongLineY(p2, p1, slope, relY)) {
                return true;
            }

            if(Math.abs(p3.y - (p3.x * slope + intercept)) < 0.5F && this.moveAlongLineY(p3, p0, slope, relY)) {
                return true;
            }

            shape.tempPoints = points;
        }

        this.commitCandidates();
        return false;
    }

    /**
     * True means refuse. With threshold 12, moving p0 to relX 40 while its partner sits at 50
     * gives a gap of 10 and refuses; relX 0 or 100 always refuses.
     */
    private boolean isNearX(PointF point1, PointF point2, float relX) {
        return relX <= 0.0F || relX >= 100.0F || Math.abs(point2.x - point1.x) <= this.snapThreshold;
    }

    private boolean isNearY(PointF point1, PointF point2, float relY) {
        return relY <= 0.0F || relY >= 100.0F || Math.abs(point2.y - point1.y) <= this.snapThreshold;
    }

    /**
     * Moves point, in place, to where its side toward startPoint crosses the line y = slope·x +
     * relX. Example: point (40, 20), partner (10, 20), slope 2, relX −70 gives x = 90/2 = 45. The
     * gap is 45 − 10 = 35, which is not under 12, so the move is accepted.
     */
    private boolean moveAlongLine(PointF point, PointF startPoint, float slope, float relX) {
        float deltaX = startPoint.x - point.x;
        float deltaY = startPoint.y - point.y;
        // A vertical side keeps x and takes the new line's y there; a horizontal side keeps y and
        // solves the line for x, which needs a non-zero slope, as hitTest ensures.
        if(deltaX == 0.0F) {
            point.y = slope * point.x + relX;
        } else if(deltaY == 0.0F) {
            point.x = (point.y - relX) / slope;
        } else {
            float slope1 = deltaY / deltaX;
            float intercept1 = point.y - point.x * slope1;
            // Solves slope1·x + intercept1 = slope·x + relX for x.
            float x = (intercept1 - relX) / (slope - slope1);
            point.x = x;
            point.y = slope * x + relX;
        }

        // The gap is measured in x in the direction from point toward its partner, so a corner
        // that passes its partner gives a negative value and is refused as well.
        float distance = deltaX > 0.0F?startPoint.x - point.x:point.x - startPoint.x;
        return distance < this.snapThreshold;
    }

    /**
     * Same intersection as moveAlongLine, but the gap is checked in y. Example: point (20, 40),
     * partner (20, 90), slope 0.5, relY 35 gives y = 45. The gap is 90 − 45 = 45, so the move is
     * accepted.
     */
    private boolean moveAlongLineY(PointF point, PointF startPoint, float slope, float relY) {
        float deltaX = startPoint.x - point.x;
        float deltaY = startPoint.y - point.y;
        if(deltaX == 0.0F) {
            point.y = slope * point.x + relY;
        } else if(deltaY == 0.0F) {
            point.x = (point.y - relY) / slope;
        } else {
            float slope1 = deltaY / deltaX;
            float intercept1 = point.y - point.x * slope1;
            float x = (intercept1 - relY) / (slope - slope1);
            point.x = x;
            point.y = slope * x + relY;
        }

        float distance = deltaY > 0.0F?startPoint.y - point.y:point.y - startPoint.y;
        return distance < this.snapThreshold;
    }

    /**
     * Rebuilds each shape's bounding box from its committed corners. The starting extremes of 0
     * and 100 assume corners lie inside the 0–100 range.
     */
    private void updateShapeBounds(HashSet<GridShape> shapes) {
        for(GridShape shape : shapes) {
            float maxX = 0.0F;
            float minX = 100.0F;
            float maxY = 0.0F;
            float minY = 100.0F;

            for(PointF pt : shape.originalPoints) {
                if(pt.x > maxX) {
                    maxX = pt.x;
                }

                if(pt.x < minX) {
                    minX = pt.x;
                }

                if(pt.y > maxY) {
                    maxY = pt.y;
                }

                if(pt.y < minY) {
                    minY = pt.y;
                }
            }

            this.updateShape(shape, maxX, minX, maxY, minY);
        }

        // The container's resize flag is set on the first commit from this handle and is not sent
        // again.
        if(!this.resized) {
            this.resized = true;
            ImageContainer.getInstance().setLayoutResized(this.resized);
        }

    }

    /**
     * Stores the box and converts corners to box-local positions: corners (10,20), (50,20),
     * (50,60), (10,60) give shapeX 10, shapeY 20, size 40×40 and local points (0,0), (40,0),
     * (40,40), (0,40).
     */
    private void updateShape(GridShape target, float maxX, float minX, float maxY, float minY) {
        target.shapeWidth = maxX - minX;
        target.shapeHeight = maxY - minY;
        target.shapeX = minX;
        target.shapeY = minY;
        target.pointList.clear();
        // Irregular shapes take the average of their local corners as centre; other shapes use the
        // box centre. For the square above, both give (20, 20).
        if(target.hasIrRegular) {
            float totalX = 0.0F;
            float totalY = 0.0F;

            for(PointF point : target.originalPoints) {
                float localX = point.x - minX;
                float localY = point.y - minY;
                totalX += localX;
                totalY += localY;
                target.pointList.add(new PointF(localX, localY));
            }

            float count = (float)target.originalPoints.size();
            target.rectCenter = new PointF(totalX / count, totalY / count);
        } else {
            for(PointF point : target.originalPoints) {
                target.pointList.add(new PointF(point.x - minX, point.y - minY));
            }

            target.rectCenter = new PointF(target.shapeWidth / 2.0F, target.shapeHeight / 2.0F);
        }

    }

    /**
     * Every selected shape must have received tempPoints in this pass; the move loops assign them
     * to each shape before reaching here.
     */
    private void commitCandidates() {
        for(GridShape shape : this.selectedShapes) {
            shape.originalPoints = shape.tempPoints;
            shape.tempPoints = null;
        }

        this.updateShapeBounds(this.selectedShapes);
        // Tells the host, with code 1, that shapes changed after the bounds were rebuilt.
        this.host.onItemPicked(1);
    }
}
