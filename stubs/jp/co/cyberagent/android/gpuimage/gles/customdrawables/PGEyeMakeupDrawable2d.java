// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.customdrawables.PGEyeMakeupDrawable2d.
package jp.co.cyberagent.android.gpuimage.gles.customdrawables;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;

/** Eye make-up quad spanned over one eye's key points (106-point layout: right eye 52-57, left eye 58-63). */
public class PGEyeMakeupDrawable2d extends PGCustomizableDrawable2d {
    public enum TYPE { LEFT, RIGHT }
    private final TYPE type;

    public PGEyeMakeupDrawable2d(TYPE type, PointF[] keyPoints, int surfaceWidth, int surfaceHeight) {
        super(surfaceWidth, surfaceHeight);
        this.type = type;
        setCoordinates(keyPoints);
    }

    @Override protected int[] pointIndices(PointF[] keyPoints) {
        int base = type == TYPE.RIGHT ? 52 : 58;
        if (keyPoints.length < base + 6) return new int[0];
        return new int[]{base, base + 1, base + 5, base + 2, base + 4, base + 3};
    }

    public TYPE getType() { return type; }
}
