// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter.
package jp.co.cyberagent.android.gpuimage;

/** Skin smoothing: blends a 9-tap blur into skin-toned pixels by {@code amount} (0..1). */
public class GPUImageHighPassSkinSmoothingFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 step;\nuniform lowp float amount;\nvoid main() {\n"
            + " lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n lowp vec3 b = vec3(0.0);\n"
            + " for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)\n"
            + "  b += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * step * 3.0).rgb;\n"
            + " b /= 9.0;\n lowp float skin = smoothstep(0.1, 0.4, c.r - c.b) * step(c.g, c.r);\n"
            + " gl_FragColor = vec4(mix(c.rgb, b, amount * skin), c.a);\n}";
    private int stepLocation, amountLocation;
    private float amount;

    public GPUImageHighPassSkinSmoothingFilter() { this(0.5f); }

    public GPUImageHighPassSkinSmoothingFilter(float amount) { super(NO_FILTER_VERTEX_SHADER, SHADER); this.amount = amount; }

    @Override public void onInit() {
        super.onInit();
        stepLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "step");
        amountLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "amount");
    }

    @Override public void onInitialized() { super.onInitialized(); setAmount(amount); }

    @Override public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(stepLocation, new float[]{1f / Math.max(1, width), 1f / Math.max(1, height)});
    }

    public void setAmount(float amount) { this.amount = amount; setFloat(amountLocation, amount); }
}
