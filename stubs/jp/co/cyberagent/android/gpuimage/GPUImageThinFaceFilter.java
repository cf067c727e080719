// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageThinFaceFilter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.RectF;

/** Slims the cheeks of up to 4 faces: contour points are pushed inwards within a radius by {@code scale}. */
public class GPUImageThinFaceFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 left[16];\nuniform highp vec2 right[16];\nuniform highp float radius[4];\n"
            + "uniform highp float scale;\nuniform int faceCount;\n"
            + "highp vec2 push(highp vec2 p, highp vec2 from, highp vec2 to, highp float r) {\n highp float d = distance(p, from);\n"
            + " if (r <= 0.0 || d >= r) return p;\n highp float w = (1.0 - d / r); return p - (to - from) * w * w * scale;\n}\n"
            + "void main() {\n highp vec2 p = textureCoordinate;\n for (int i = 0; i < 4; i++) { if (i < faceCount) {\n"
            + "  highp vec2 c = (left[4 * i + 3] + right[4 * i + 3]) * 0.5;\n"
            + "  for (int j = 0; j < 4; j++) { p = push(p, left[4 * i + j], c, radius[i]); p = push(p, right[4 * i + j], c, radius[i]); } } }\n"
            + " gl_FragColor = texture2D(inputImageTexture, p);\n}";
    private final float[] left = new float[32], right = new float[32], radius = new float[4];
    private final RectF[] heads = new RectF[4];
    private int leftLoc, rightLoc, radiusLoc, scaleLoc, countLoc, faceCount;
    private float portraitScale, landscapeScale;
    private boolean portrait = true;

    public GPUImageThinFaceFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() {
        super.onInit();
        int p = getProgram();
        leftLoc = android.opengl.GLES20.glGetUniformLocation(p, "left");
        rightLoc = android.opengl.GLES20.glGetUniformLocation(p, "right");
        radiusLoc = android.opengl.GLES20.glGetUniformLocation(p, "radius");
        scaleLoc = android.opengl.GLES20.glGetUniformLocation(p, "scale");
        countLoc = android.opengl.GLES20.glGetUniformLocation(p, "faceCount");
    }

    @Override public void onInitialized() { super.onInitialized(); setScale(portrait, portrait ? portraitScale : landscapeScale); setFaceCount(faceCount); }

    /** The scale is kept per orientation; the one of the current orientation is applied. */
    public void setScale(boolean portrait, float scale) {
        this.portrait = portrait;
        if (portrait) portraitScale = scale; else landscapeScale = scale;
        setFloat(scaleLoc, scale * 0.2f);
    }

    public void setFaceCount(int count) { faceCount = Math.min(4, count); setInteger(countLoc, faceCount); upload(); }

    public void setLeftContourPoints(int face, float[] points) { System.arraycopy(points, 0, left, face * 8, Math.min(8, points.length)); upload(); }

    public void setRightContourPoints(int face, float[] points) { System.arraycopy(points, 0, right, face * 8, Math.min(8, points.length)); upload(); }

    public void setRadius(int face, float r) { radius[face] = r; upload(); }

    public void setHeadPoints(int face, RectF head) { heads[face] = head == null ? null : new RectF(head); }

    public RectF getHeadPoints(int face) { return heads[face]; }

    private void upload() {
        final float[] l = left.clone(), r = right.clone(), rad = radius.clone();
        runOnDraw(() -> {
            android.opengl.GLES20.glUniform2fv(leftLoc, 16, l, 0);
            android.opengl.GLES20.glUniform2fv(rightLoc, 16, r, 0);
            android.opengl.GLES20.glUniform1fv(radiusLoc, 4, rad, 0);
        });
    }
}
