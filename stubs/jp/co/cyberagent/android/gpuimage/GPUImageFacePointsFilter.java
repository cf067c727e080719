// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageFacePointsFilter.
package jp.co.cyberagent.android.gpuimage;

/** Debug overlay: marks up to 64 face key points (x,y in 0..1) with red dots. */
public class GPUImageFacePointsFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 points[64];\nuniform int count;\nvoid main() {\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " for (int i = 0; i < 64; i++) { if (i < count && distance(textureCoordinate, points[i]) < 0.004) c = vec4(1.0, 0.0, 0.0, 1.0); }\n"
            + " gl_FragColor = c;\n}";
    private int pointsLoc, countLoc;

    public GPUImageFacePointsFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() {
        super.onInit();
        pointsLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "points");
        countLoc = android.opengl.GLES20.glGetUniformLocation(getProgram(), "count");
    }

    public void setFacePoints(float[] points) {
        final float[] p = new float[128];
        final int n = points == null ? 0 : Math.min(64, points.length / 2);
        if (n > 0) System.arraycopy(points, 0, p, 0, n * 2);
        runOnDraw(() -> { android.opengl.GLES20.glUniform2fv(pointsLoc, 64, p, 0); android.opengl.GLES20.glUniform1i(countLoc, n); });
    }
}
