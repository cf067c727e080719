// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.modify.PgGPUImageBrightnessCurveFilter.
package jp.co.cyberagent.android.gpuimage.modify;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** Brightness along a curve: lifts mid-tones by {@code brightness} (-1..1) while keeping black and white. */
public class PgGPUImageBrightnessCurveFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform lowp float brightness;\nvoid main() {\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " gl_FragColor = vec4(clamp(c.rgb + brightness * 4.0 * c.rgb * (1.0 - c.rgb), 0.0, 1.0), c.a);\n}";
    private int location;
    private float brightness;

    public PgGPUImageBrightnessCurveFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() { super.onInit(); location = android.opengl.GLES20.glGetUniformLocation(getProgram(), "brightness"); }

    @Override public void onInitialized() { super.onInitialized(); setBrightness(brightness); }

    public void setBrightness(float brightness) { this.brightness = brightness; setFloat(location, brightness); }

    public float getBrightness() { return brightness; }
}
