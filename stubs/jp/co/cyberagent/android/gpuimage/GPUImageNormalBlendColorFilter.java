// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendColorFilter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

/** Normal blend of one flat colour ("#RRGGBB") over the input at the given alpha. */
public class GPUImageNormalBlendColorFilter extends GPUImageFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "uniform lowp vec4 blendColor;\nvoid main() {\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " gl_FragColor = vec4(mix(c.rgb, blendColor.rgb, blendColor.a), c.a);\n}";
    private int colorLocation;
    private float[] color = {0f, 0f, 0f, 0f};

    public GPUImageNormalBlendColorFilter() { super(NO_FILTER_VERTEX_SHADER, SHADER); }

    @Override public void onInit() { super.onInit(); colorLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "blendColor"); }

    @Override public void onInitialized() { super.onInitialized(); setFloatVec4(colorLocation, color); }

    public void setColor(String color, float alpha) {
        int c = Color.parseColor(color.startsWith("#") ? color : "#" + color);
        this.color = new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, alpha};
        setFloatVec4(colorLocation, this.color);
    }
}
