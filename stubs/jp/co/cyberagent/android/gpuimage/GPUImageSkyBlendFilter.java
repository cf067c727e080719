// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageSkyBlendFilter.
package jp.co.cyberagent.android.gpuimage;

/** Sky texture blended over the input with a white-balance temperature, gamma and opacity. */
public class GPUImageSkyBlendFilter extends GPUImageTwoInputFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nvarying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\n"
            + "uniform lowp float intensity;\nuniform lowp float temperature;\nuniform lowp float gamma;\nuniform lowp float opacity;\n"
            + "void main() {\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " lowp vec4 s = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + " lowp vec3 t = s.rgb + vec3(temperature, 0.0, -temperature);\n t = pow(clamp(t, 0.0, 1.0), vec3(1.0 / gamma));\n"
            + " gl_FragColor = vec4(mix(c.rgb, 1.0 - (1.0 - c.rgb) * (1.0 - t), opacity * intensity * s.a), c.a);\n}";
    private final float[] values;
    private final int[] locations = new int[4];

    public GPUImageSkyBlendFilter(float intensity, float temperature, float gamma, float opacity) {
        super(SHADER);
        float t = temperature < 5000 ? 0.0004f * (temperature - 5000f) : 0.00006f * (temperature - 5000f);
        values = new float[]{intensity, t, gamma <= 0 ? 1f : gamma, opacity};
    }

    @Override public void onInit() {
        super.onInit();
        String[] names = {"intensity", "temperature", "gamma", "opacity"};
        for (int i = 0; i < 4; i++) locations[i] = android.opengl.GLES20.glGetUniformLocation(getProgram(), names[i]);
    }

    @Override public void onInitialized() { super.onInitialized(); for (int i = 0; i < 4; i++) setFloat(locations[i], values[i]); }
}
