// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageNoiseFilter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** Film noise: a lookup texture sampled along a motion-blur direction, tinted by a finish colour. */
public class GPUImageNoiseFilter extends GPUImageTwoInputFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nvarying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\n"
            + "uniform highp vec2 blurStep;\nuniform lowp vec4 colorFinish;\n"
            + "void main() {\n lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n lowp vec4 n = vec4(0.0);\n"
            + " for (int i = -2; i <= 2; i++) n += texture2D(inputImageTexture2, textureCoordinate2 + float(i) * blurStep);\n"
            + " n /= 5.0;\n gl_FragColor = vec4(clamp(c.rgb + (n.rgb - 0.5) * colorFinish.rgb, 0.0, 1.0), c.a);\n}";
    private int stepLocation, finishLocation;
    private float size, angle;
    private float[] finish = {1f, 1f, 1f, 1f};

    public GPUImageNoiseFilter(Bitmap lookup) { super(SHADER); if (lookup != null) setBitmap(lookup); }

    @Override public void onInit() {
        super.onInit();
        stepLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "blurStep");
        finishLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "colorFinish");
    }

    @Override public void onInitialized() { super.onInitialized(); updateStep(); setFloatVec4(finishLocation, finish); }

    public void setMotionBlurSize(float size) { this.size = size; updateStep(); }

    public void setMotionBlurAngle(float angle) { this.angle = angle; updateStep(); }

    public void setNoiseColorFinish(float[] finish) { this.finish = finish; setFloatVec4(finishLocation, finish); }

    private void updateStep() {
        double a = Math.toRadians(angle);
        float w = Math.max(1, getOutputWidth()), h = Math.max(1, getOutputHeight());
        setFloatVec2(stepLocation, new float[]{(float) (size * Math.cos(a) / w), (float) (size * Math.sin(a) / h)});
    }
}
