/*
 * Keeps only the pixels inside a rectangle of texture coordinates and makes all others transparent
 * black. The rectangle is stored in fields and uploaded as four float uniforms, first in
 * onInitialized and then on each setRegion call. The Preview given at construction is only stored
 * for getPreview.
 */
package jp.co.cyberagent.android.gpuimage.template_wow;

import android.graphics.RectF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.template_wow.data.Preview;

public class PgGPUImageCropFilter extends GPUImageFilter {
    private int mCropLeftLocation;
    private float mLeft;

    private int mCropTopLocation;
    private float mTop;

    private int mCropRightLocation;
    private float mRight;

    private int mCropBottomLocation;
    private float mBottom;

    /**
     * Only stored and returned; region values do not come from it.
     */
    private Preview mPreview;

    /**
     * The comparisons are strict, so texels exactly on an edge are also cleared to (0, 0, 0, 0).
     */
    public static final String FILTER_FRAGMENT_SHADER =
        "varying highp vec2 textureCoordinate;\n"
            + " \n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform mediump float cropRegionLeft;\n"
            + "uniform mediump float cropRegionTop;\n"
            + "uniform mediump float cropRegionRight;\n"
            + "uniform mediump float cropRegionBottom;\n"
            + " \n"
            + "void main()\n"
            + "{\n"
            + "     if (textureCoordinate.x < cropRegionRight && textureCoordinate.x > cropRegionLeft && \n"
            + "         textureCoordinate.y > cropRegionTop && textureCoordinate.y < cropRegionBottom) {\n"
            + " \n"
            + "         gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "     } else {\n"
            + "         gl_FragColor = vec4(0, 0, 0, 0);\n"
            + "     }\n"
            + "}";

    /**
     * Starts with the full texture, 0..1 on both axes, until setRegion is called.
     */
    public PgGPUImageCropFilter(Preview preview) {
        this();
        mPreview = preview;
    }

    public PgGPUImageCropFilter() {
        this(0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * The vertex shader passes position and texture coordinate through unchanged; only the
     * fragment stage crops.
     */
    public PgGPUImageCropFilter(float left, float top, float right, float bottom) {
        super(
            "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + " \n"
                + "varying vec2 textureCoordinate;\n"
                + " \n"
                + "void main()\n"
                + "{\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                + "}",
            FILTER_FRAGMENT_SHADER);

        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Locations are looked up once the program exists, and the stored region is then
        // re-applied through setRegion.
        mCropLeftLocation = GLES20.glGetUniformLocation(getProgram(), "cropRegionLeft");
        mCropTopLocation = GLES20.glGetUniformLocation(getProgram(), "cropRegionTop");
        mCropRightLocation = GLES20.glGetUniformLocation(getProgram(), "cropRegionRight");
        mCropBottomLocation = GLES20.glGetUniformLocation(getProgram(), "cropRegionBottom");

        setRegion(mLeft, mTop, mRight, mBottom);
    }

    /**
     * RectF fields map directly to the shader edges, so the caller must already express them in
     * texture space.
     */
    public void setRegion(RectF rect) {
        setRegion(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setRegion(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;

        setFloat(mCropLeftLocation, mLeft);
        setFloat(mCropTopLocation, mTop);
        setFloat(mCropRightLocation, mRight);
        setFloat(mCropBottomLocation, mBottom);
    }

    public Preview getPreview() {
        return mPreview;
    }
}
