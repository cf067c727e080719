// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageBigEyeFilter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

/** Enlarges the eyes of up to 4 faces: pixels within each eye radius are pulled towards the eye centre by {@code scale}. */
public class GPUImageBigEyeFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 eyes[8];\nuniform highp float radius[4];\nuniform highp float scale;\nuniform int faceCount;\n"
            + "highp vec2 warp(highp vec2 p, highp vec2 c, highp float r) {\n highp float d = distance(p, c);\n"
            + " if (r <= 0.0 || d >= r) return p;\n highp float k = 1.0 - scale * (1.0 - (d / r) * (d / r));\n return c + (p - c) * k;\n}\n"
            + "void main() {\n highp vec2 p = textureCoordinate;\n for (int i = 0; i < 4; i++) { if (i < faceCount) {\n"
            + "  p = warp(p, eyes[2 * i], radius[i]); p = warp(p, eyes[2 * i + 1], radius[i]); } }\n"
            + " gl_FragColor = texture2D(inputImageTexture, p);\n}";
    private final float[] eyes = new float[16], radius = new float[4];
    private int eyesLoc, radiusLoc, scaleLoc, countLoc, faceCount;
    private float scale;

    public GPUImageBigEyeFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() {
        super.onInit();
        eyesLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "eyes");
        radiusLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "radius");
        scaleLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "scale");
        countLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "faceCount");
    }

    @Override public void onInitialized() { super.onInitialized(); setScale(scale); setFaceCount(faceCount); updateEyePoints(); }

    public void setScale(float scale) { this.scale = scale; setFloat(scaleLoc, scale * 0.3f); }

    public float getScale() { return scale; }

    public void setFaceCount(int count) { faceCount = Math.min(4, count); setInteger(countLoc, faceCount); }

    public void setLeftCenter(int face, PointF p) { eyes[4 * face] = p.x; eyes[4 * face + 1] = p.y; }

    public void setRightCenter(int face, PointF p) { eyes[4 * face + 2] = p.x; eyes[4 * face + 3] = p.y; }

    public void setRadius(int face, float r) { radius[face] = r; }

    public void updateEyePoints() {
        final float[] e = eyes.clone(), r = radius.clone();
        runOnDraw(() -> {
            android.opengl.GLES20.glUniform2fv(eyesLoc, 8, e, 0);
            android.opengl.GLES20.glUniform1fv(radiusLoc, 4, r, 0);
        });
    }
}
