/*
 * Holds a grid cell's geometry as Gson-serialisable fields and turns its point list into a closed
 * android.graphics.Path. The serialised names come from the annotations, while path and region are
 * transient. copy, and clone through it, build a new shape. buildPath is a static helper that
 * reads pointList and rectCenter from any shape without changing it.
 */
package com.bravonex.app.release;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GridShape {
    @SerializedName("x")
    public float shapeX;
    @SerializedName("y")
    public float shapeY;
    protected transient Path path;
    @SerializedName("pointList")
    public List<PointF> pointList = new ArrayList<>();
    @SerializedName("originalPointList")
    public ArrayList<PointF> originalPoints = new ArrayList<>();

    @SerializedName("rectCenterPoint")
    protected PointF rectCenter;
    @SerializedName("hasIrRegular")
    protected boolean hasIrRegular;
    @SerializedName("gridRotate")
    protected float gridRotate;
    @SerializedName("gridScale")
    protected float gridScale;
    @SerializedName("gridOffset")
    protected PointF gridOffset;
    @SerializedName("width")
    public float shapeWidth;
    @SerializedName("height")
    public float shapeHeight;
    @SerializedName("tempList")
    protected ArrayList<PointF> tempPoints = new ArrayList<>();
    @SerializedName("maxEdge")
    public float maxEdge;
    @SerializedName("rotate")
    public int rotation;

    protected transient Region region;
    @SerializedName("q")
    protected List<Boolean> irregularFlags;

    public GridShape() {
        region = new Region();
    }

    /**
     * Delegates to copy, so it never actually throws CloneNotSupportedException despite the
     * declaration.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Only pointList gets new PointF objects. originalPoints, rectCenter, gridOffset, region,
     * irregularFlags and path are shared by reference, so changing one of those objects affects
     * both shapes. tempPoints starts empty in the copy.
     */
    public GridShape copy() {
        GridShape copy = new GridShape();
        copy.path = this.path;
        for (PointF pt : this.pointList) {
            PointF point = new PointF(pt.x, pt.y);
            copy.pointList.add(point);
        }

        copy.originalPoints = this.originalPoints;
        copy.rectCenter = this.rectCenter;
        copy.hasIrRegular = this.hasIrRegular;
        copy.gridRotate = this.gridRotate;
        copy.gridScale = this.gridScale;
        copy.gridOffset = this.gridOffset;
        copy.shapeX = this.shapeX;
        copy.shapeY = this.shapeY;
        copy.shapeWidth = this.shapeWidth;
        copy.shapeHeight = this.shapeHeight;
        copy.maxEdge = this.maxEdge;
        copy.rotation = this.rotation;
        copy.region = this.region;
        copy.irregularFlags = this.irregularFlags;
        return copy;
    }

    /**
     * Deep copy of originalPoints: each PointF is new, so callers may edit the result without
     * touching this shape.
     */
    public ArrayList<PointF> copyOriginalPoints() {
        ArrayList<PointF> points = new ArrayList<>();

        for (PointF point : originalPoints) {
            PointF pt = new PointF(point.x, point.y);
            points.add(pt);
        }
        return points;
    }

    /**
     * Each coordinate is multiplied by scaleX or scaleY, divided by 100, then shifted by half of
     * maxEdge toward rectCenter, which must be non-null. Example: point (50, 20), center (40, 40),
     * scaleX 400, scaleY 200 and maxEdge 10 give x = -5 + 200 = 195 and y = 5 + 40 = 45.
     */
    public static Path buildPath(GridShape shape, float maxEdge, float scaleX, float scaleY) {
        Path mPath = new Path();
        List<PointF> pointList = shape.pointList;
        PointF center = shape.rectCenter;
        float x = center.x;
        float y = center.y;
        float offset = maxEdge / 2;
        int irregularPoints = pointList.size();
        if (irregularPoints > 0) {
            PointF pt = pointList.get(0);
            // Every point is shifted
            // toward the center: for maxEdge 10, a point right of center moves by -5 and one left
            // of it by +5.
            float firstOffsetX = (pt.x > x) ? -offset : offset;
            float firstOffsetY = (pt.y > y) ? -offset : offset;
            mPath.moveTo(firstOffsetX + scaleX * pt.x / 100, firstOffsetY + scaleY * pt.y / 100);
            for (int i = 1; i < irregularPoints; i=i+1) {
                pt = pointList.get(i);

                float offsetX = (pt.x > x) ? -offset : offset;
                float offsetY = (pt.y > y) ? -offset : offset;
                mPath.lineTo(offsetX + scaleX * pt.x / 100, offsetY + scaleY * pt.y / 100);
            }
        }
        // With an empty pointList no moveTo is issued, so the returned path is empty.
        mPath.close();

        return mPath;
    }
}
