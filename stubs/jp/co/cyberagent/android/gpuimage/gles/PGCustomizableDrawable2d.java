// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d.
package jp.co.cyberagent.android.gpuimage.gles;

import android.graphics.PointF;

/** A drawable whose vertices follow face key points (set each frame by {@link #setCoordinates}). */
public class PGCustomizableDrawable2d extends Drawable2d {
    protected int surfaceWidth = 1, surfaceHeight = 1;

    public PGCustomizableDrawable2d(int surfaceWidth, int surfaceHeight) {
        super(Prefab.RECTANGLE);
        this.surfaceWidth = Math.max(1, surfaceWidth);
        this.surfaceHeight = Math.max(1, surfaceHeight);
    }

    /** Points of the shape in surface pixels, in triangle-strip order; subclasses pick them from the face's key points. */
    protected int[] pointIndices(PointF[] keyPoints) { return new int[0]; }

    public void setCoordinates(PointF[] keyPoints) {
        if (keyPoints == null) return;
        int[] idx = pointIndices(keyPoints);
        if (idx.length < 3) return;
        float[] v = new float[idx.length * 2];
        for (int i = 0; i < idx.length; i++) {
            PointF p = keyPoints[idx[i]];
            v[2 * i] = p.x;
            v[2 * i + 1] = surfaceHeight - p.y;
        }
        setArrays(v, texCoords(idx.length));
    }

    protected float[] texCoords(int n) {
        float[] t = new float[n * 2];
        for (int i = 0; i < n; i++) { t[2 * i] = (i / 2) / (float) Math.max(1, (n - 1) / 2); t[2 * i + 1] = i % 2; }
        return t;
    }
}
