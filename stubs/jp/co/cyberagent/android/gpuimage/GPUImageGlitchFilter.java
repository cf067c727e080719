// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter.
package jp.co.cyberagent.android.gpuimage;

/** RGB-split glitch: red and blue channels shifted by {@code offset} along a direction (1 horizontal, else vertical). */
public class GPUImageGlitchFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 shift;\nuniform int colorMode;\nvoid main() {\n"
            + " lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " lowp float r = texture2D(inputImageTexture, textureCoordinate + shift).r;\n"
            + " lowp float b = texture2D(inputImageTexture, textureCoordinate - shift).b;\n"
            + " gl_FragColor = colorMode == 1 ? vec4(r, c.g, b, c.a) : vec4(c.r, r, b, c.a);\n}";
    protected int offsetLocation, colorModeLocation;
    private final int direction;
    protected int colorMode;
    protected float offset = 0.01f;

    public GPUImageGlitchFilter(int direction, int colorMode) { this(SHADER, direction, colorMode); }

    protected GPUImageGlitchFilter(String shader, int direction, int colorMode) {
        super(NO_FILTER_VERTEX_SHADER, shader);
        this.direction = direction;
        this.colorMode = colorMode;
    }

    @Override public void onInit() {
        super.onInit();
        offsetLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "shift");
        colorModeLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "colorMode");
    }

    @Override public void onInitialized() { super.onInitialized(); setOffset(offset); setColorMode(colorMode); }

    public void setOffset(float offset) {
        this.offset = offset;
        setFloatVec2(offsetLocation, direction == 1 ? new float[]{offset, 0f} : new float[]{0f, offset});
    }

    public void setColorMode(int colorMode) { this.colorMode = colorMode; setInteger(colorModeLocation, colorMode); }
}
