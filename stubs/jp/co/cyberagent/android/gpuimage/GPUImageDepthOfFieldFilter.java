// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageDepthOfFieldFilter.
package jp.co.cyberagent.android.gpuimage;

/** Depth of field: pixels outside a sharp circle or band (image pixels) are replaced by a blur. */
public class GPUImageDepthOfFieldFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 size;\nuniform highp vec2 center;\nuniform highp float radius;\nuniform highp float angle;\n"
            + "uniform int linear;\nvoid main() {\n highp vec2 p = textureCoordinate * size;\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " highp float d = linear == 1 ? abs(dot(p - center, vec2(-sin(angle), cos(angle)))) : distance(p, center);\n"
            + " lowp vec4 b = vec4(0.0);\n for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++)\n"
            + "  b += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * 4.0 / size);\n"
            + " gl_FragColor = mix(c, b / 25.0, smoothstep(radius, radius * 1.5, d));\n}";
    private int sizeLoc, centerLoc, radiusLoc, angleLoc, linearLoc;
    private float width = 1, height = 1, radius, cx, cy, angle;
    private boolean linear;

    public GPUImageDepthOfFieldFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() {
        super.onInit();
        int p = getProgram();
        sizeLoc = android.opengl.GLES20.glGetUniformLocation(p, "size");
        centerLoc = android.opengl.GLES20.glGetUniformLocation(p, "center");
        radiusLoc = android.opengl.GLES20.glGetUniformLocation(p, "radius");
        angleLoc = android.opengl.GLES20.glGetUniformLocation(p, "angle");
        linearLoc = android.opengl.GLES20.glGetUniformLocation(p, "linear");
    }

    @Override public void onInitialized() { super.onInitialized(); apply(); }

    public void setOverrideDimension(float width, float height) { this.width = width; this.height = height; apply(); }

    public void setCircleFilterParameter(float radius, float x, float y) { linear = false; this.radius = radius; cx = x; cy = y; apply(); }

    /** {@code bandHeight} is the full height of the sharp band, {@code rotation} in degrees. */
    public void setLinearFilterParameter(float bandHeight, float x, float y, float rotation) {
        linear = true; radius = bandHeight / 2; cx = x; cy = y; angle = (float) Math.toRadians(rotation); apply();
    }

    private void apply() {
        setFloatVec2(sizeLoc, new float[]{width, height});
        setFloatVec2(centerLoc, new float[]{cx, cy});
        setFloat(radiusLoc, radius);
        setFloat(angleLoc, angle);
        setInteger(linearLoc, linear ? 1 : 0);
    }
}
