/*
 * Holds one brush stroke as a list of touch points with a width and colour, and turns the points
 * into a smoothed Path for drawing. The Path is a cache: addPoint drops it, and drawPath or
 * restoreState rebuilds it from the points. Because of this, a stroke whose points were filled in
 * by deserialization can draw again after either call.
 */
package com.bravonex.app.release;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One brush stroke: its points and width. Drafts store it with Gson, which fills only the fields,
 * so restoreState rebuilds the path afterwards.
 */
public class DoodleItem {
    public float strokeWidth = 6f;
    public int color = 0xffffffff;
    private final List<PointF> points = new ArrayList<>();
    /**
     * transient keeps the Path out of serialization; null means the cache must be rebuilt before
     * drawing.
     */
    private transient Path path;

    public void addPoint(PointF point) {
        points.add(point);
        path = null;
    }

    public int getPointCount() {
        return points.size();
    }

    public List<PointF> getPoints() {
        return points;
    }

    /** Rebuilds the drawable path from the stored points. */
    public void restoreState() {
        path = buildPath();
    }

    /** Midpoint-smoothed path through the points. */
    private Path buildPath() {
        Path p = new Path();
        if (points.isEmpty()) {
            return p;
        }
        PointF first = points.get(0);
        p.moveTo(first.x, first.y);
        for (int i = 1; i < points.size(); i++) {
            PointF prev = points.get(i - 1);
            PointF cur = points.get(i);
            // Each earlier point is the control point and the curve ends halfway to the next.
            // Example: (0,0),(10,0),(10,10) gives curves ending at (5,0) and (10,5), then the line
            // below reaches (10,10).
            p.quadTo(prev.x, prev.y, (prev.x + cur.x) / 2f, (prev.y + cur.y) / 2f);
        }
        PointF last = points.get(points.size() - 1);
        // Without this line the path would stop at the last midpoint, short of the finger's final
        // position.
        p.lineTo(last.x, last.y);
        return p;
    }

    /**
     * Draws the whole stroke with the paint set to this stroke's width and returns its last point
     * ((0,0) for an empty stroke).
     */
    public PointF drawPath(Canvas canvas, Paint paint) {
        if (path == null) {
            path = buildPath();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A single tap makes a path with no length, so it is drawn as a point instead, and the
        // round cap makes it a dot of strokeWidth.
        if (points.size() == 1) {
            PointF p = points.get(0);
            canvas.drawPoint(p.x, p.y, paint);
        } else {
            canvas.drawPath(path, paint);
        }
        // Returns a new PointF, so the caller cannot move the stored point through it.
        return points.isEmpty() ? new PointF() : new PointF(points.get(points.size() - 1).x, points.get(points.size() - 1).y);
    }
}
