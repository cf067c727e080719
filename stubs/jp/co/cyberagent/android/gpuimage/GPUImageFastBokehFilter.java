// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageFastBokehFilter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** Bokeh blur shaped by a mask texture, outside a sharp circle or band taken from the original bitmap. */
public class GPUImageFastBokehFilter extends GPUImageTwoInputFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nvarying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\n"
            + "uniform highp vec2 size;\nuniform highp vec2 center;\nuniform highp float radius;\nuniform highp float angle;\n"
            + "uniform int linear;\nuniform highp float bokeh;\nvoid main() {\n highp vec2 p = textureCoordinate * size;\n"
            + " lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n lowp vec4 b = vec4(0.0);\n highp float n = 0.0;\n"
            + " for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) {\n"
            + "  highp float m = texture2D(inputImageTexture2, vec2(float(x) + 3.5, float(y) + 3.5) / 7.0).a;\n"
            + "  b += m * texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * bokeh / size); n += m; }\n"
            + " highp float d = linear == 1 ? abs(dot(p - center, vec2(-sin(angle), cos(angle)))) : distance(p, center);\n"
            + " gl_FragColor = mix(c, b / max(n, 1.0), smoothstep(radius, radius * 1.5, d));\n}";
    private final float width, height;
    private int sizeLoc, centerLoc, radiusLoc, angleLoc, linearLoc, bokehLoc;
    private float radius, cx, cy, angle, bokehSize = 2f;
    private boolean linear;
    private Bitmap original;

    public GPUImageFastBokehFilter(int width, int height) { super(SHADER); this.width = width; this.height = height; }

    @Override public void onInit() {
        super.onInit();
        int p = getProgram();
        sizeLoc = android.opengl.GLES20.glGetUniformLocation(p, "size");
        centerLoc = android.opengl.GLES20.glGetUniformLocation(p, "center");
        radiusLoc = android.opengl.GLES20.glGetUniformLocation(p, "radius");
        angleLoc = android.opengl.GLES20.glGetUniformLocation(p, "angle");
        linearLoc = android.opengl.GLES20.glGetUniformLocation(p, "linear");
        bokehLoc = android.opengl.GLES20.glGetUniformLocation(p, "bokeh");
    }

    @Override public void onInitialized() { super.onInitialized(); apply(); }

    /** The sharp source; {@code recycleOld} recycles the one set before. */
    public void setOriBitmap(Bitmap bitmap, boolean recycleOld) {
        if (recycleOld && original != null && original != bitmap) original.recycle();
        original = bitmap;
    }

    public Bitmap getOriBitmap() { return original; }

    public void setBokehSize(float size) { bokehSize = size; apply(); }

    public void setMask(Bitmap mask) { setBitmap(mask); }

    public void setCircleFilterParameter(float radius, float x, float y) { linear = false; this.radius = radius; cx = x; cy = y; apply(); }

    public void setLinearFilterParameter(float bandHeight, float x, float y, float rotation) {
        linear = true; radius = bandHeight / 2; cx = x; cy = y; angle = (float) Math.toRadians(rotation); apply();
    }

    private void apply() {
        setFloatVec2(sizeLoc, new float[]{width, height});
        setFloatVec2(centerLoc, new float[]{cx, cy});
        setFloat(radiusLoc, radius);
        setFloat(angleLoc, angle);
        setInteger(linearLoc, linear ? 1 : 0);
        setFloat(bokehLoc, bokehSize);
    }
}
