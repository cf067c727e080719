// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageFaceRectFilter.
package jp.co.cyberagent.android.gpuimage;

/** Debug overlay: outlines up to 4 face rectangles (left, top, right, bottom in 0..1) in green. */
public class GPUImageFaceRectFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec4 rects[4];\nuniform int count;\nvoid main() {\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " highp vec2 p = textureCoordinate;\n for (int i = 0; i < 4; i++) { if (i < count) { highp vec4 r = rects[i];\n"
            + "  bool inside = p.x >= r.x && p.x <= r.z && p.y >= r.y && p.y <= r.w;\n"
            + "  highp float e = min(min(p.x - r.x, r.z - p.x), min(p.y - r.y, r.w - p.y));\n"
            + "  if (inside && e < 0.004) c = vec4(0.0, 1.0, 0.0, 1.0); } }\n gl_FragColor = c;\n}";
    private int rectsLoc, countLoc;

    public GPUImageFaceRectFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() {
        super.onInit();
        rectsLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "rects");
        countLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "count");
    }

    /** Quadruples left, top, right, bottom; a zero-length array clears the overlay. */
    public void setFacePoints(float[] points) {
        final float[] r = new float[16];
        final int n = points == null ? 0 : Math.min(4, points.length / 4);
        if (n > 0) System.arraycopy(points, 0, r, 0, n * 4);
        runOnDraw(() -> { android.opengl.GLES20.glUniform4fv(rectsLoc, 4, r, 0); android.opengl.GLES20.glUniform1i(countLoc, n); });
    }
}
