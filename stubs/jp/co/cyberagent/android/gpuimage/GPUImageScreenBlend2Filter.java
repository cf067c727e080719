// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageScreenBlend2Filter.
package jp.co.cyberagent.android.gpuimage;

/** Screen blend of the second image over the input, mixed in by {@link #setMix}. */
public class GPUImageScreenBlend2Filter extends GPUImageTwoInputFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nvarying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\nuniform lowp float mixturePercent;\n"
            + "void main() {\n mediump vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " mediump vec4 o = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + " mediump vec4 s = vec4(1.0) - ((vec4(1.0) - o) * (vec4(1.0) - c));\n"
            + " gl_FragColor = vec4(mix(c.rgb, s.rgb, mixturePercent * o.a), c.a);\n}";
    private int mixLocation;
    private float mix = 1f;

    public GPUImageScreenBlend2Filter() { super(SHADER); }

    @Override public void onInit() { super.onInit(); mixLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "mixturePercent"); }

    @Override public void onInitialized() { super.onInitialized(); setMix(mix); }

    public void setMix(float mix) { this.mix = mix; setFloat(mixLocation, mix); }
}
