/*
 * Positions and resizes the rendered quad on screen in pixel terms, using a GL shader pair with
 * two 4x4 matrices (scale, then offset). Output size and navigator height must be recorded before
 * setScale, and setScale must run before setOffset, because each step reads the fields the earlier
 * one stored; cutRegionTo runs both in that order. Matrices and intensity are kept in fields and
 * pushed again in onInitialized, so values set before the GL program exists are not lost.
 */
package jp.co.cyberagent.android.gpuimage.template_wow;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.template_wow.data.Region;

public class GPUImageMatrixFilter extends GPUImageFilter {

    /**
     * The vertex is multiplied by scaleMatrix first and offsetMatrix second, so translation is
     * applied in the already scaled space, while texture coordinates pass through unchanged and
     * the whole texture is drawn into the moved quad.
     */
    public static final String NO_FILTER_MATRIX_VERTEX_SHADER =
        "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n" 
            + "uniform lowp mat4 scaleMatrix;\n" 
            + "uniform lowp mat4 offsetMatrix;\n"
            +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" + "    gl_Position = offsetMatrix * scaleMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" + "}";

    public static final String COLOR_MATRIX_FRAGMENT_SHADER =
        "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform lowp mat4 offsetMatrix;\n" +
            "uniform lowp float intensity;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    \n" +
            "    gl_FragColor = (intensity * textureColor) + ((1.0 - intensity) * textureColor);\n"
            + "}";

    private int mScaleMatrixLocation;
    private float[] mScaleMatrix;

    private int mOffsetMatrixLocation;
    private float[] mOffsetMatrix;

    private int mIntensityLocation;
    private float mIntensity;

    /**
     * Width and height stay 0 until onOutputSizeChanged; while they are 0, every computed
     * translation is forced to 0 instead of dividing by zero.
     */
    private float mNavigatorHeight = 0;
    private int mFilterWidth = 0;
    private int mFilterHeight = 0;
    private float mScaleWidth = 1f;
    private float mScaleHeight = 1f;

    public GPUImageMatrixFilter() {
        this(1.0f);
    }

    public GPUImageMatrixFilter(float intensity) {
        super(NO_FILTER_MATRIX_VERTEX_SHADER, COLOR_MATRIX_FRAGMENT_SHADER);
        mIntensity = intensity;

        // Both matrices start as identity and are laid out column-major as GL expects, so indices
        // 0 and 5 hold the x and y scale and indices 12 and 13 hold the x and y translation.
        mOffsetMatrix =
            new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
            };

        mScaleMatrix =
            new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
            };
    }

    @Override
    public void onInit() {
        super.onInit();

        // Uniform locations can only be queried once the program exists, which is why they are
        // looked up here and the values are uploaded later in onInitialized.
        mOffsetMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "offsetMatrix");
        mScaleMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "scaleMatrix");
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Re-uploads whatever was stored before the program existed.
        setIntensity(mIntensity);
        setOffsetMatrix(mOffsetMatrix);
        setScaleMatrix(mScaleMatrix);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // These sizes are the pixel-to-GL conversion base for setScale and setOffset, so this must
        // run before them.
        mFilterWidth = width;
        mFilterHeight = height;
    }

    /**
     *
     * @param navigatorHeight 控制工具栏的高度
     */
    public void setNavigatorHeight(float navigatorHeight) {
        // Only read by setScale and calculateMatrix13, so it must be set before those are called
        // to take effect.
        mNavigatorHeight = navigatorHeight;
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, mIntensity);
    }

    /**
     * Writes the scale into the diagonal and a downward shift into index 13. Example: navigator
     * height 100 and filter height 1000 give [13] = -0.1, which is 50 px because the GL range of 2
     * spans 1000 px.
     */
    public void setScale(float widthScale, float heightScale) {
        mScaleWidth = widthScale;
        mScaleHeight = heightScale;
        mScaleMatrix[0] = widthScale;
        mScaleMatrix[5] = heightScale;
        if (0 != mFilterHeight) {
            // 根据导航栏高度调整纵向偏移
            mScaleMatrix[13] = mNavigatorHeight * -1 / mFilterHeight;
        } else {
            mScaleMatrix[13] = 0;
        }
        setScaleMatrix(mScaleMatrix);
    }

    /**
     * Keeps the same array reference, so later in-place edits by setScale stay in this field
     * before each upload.
     */
    private void setScaleMatrix(float[] scaleMatrix) {
        mScaleMatrix = scaleMatrix;
        setUniformMatrix4f(mScaleMatrixLocation, mScaleMatrix);
    }

    private void setOffsetMatrix(float[] offsetMatrix) {
        mOffsetMatrix = offsetMatrix;
        setUniformMatrix4f(mOffsetMatrixLocation, mOffsetMatrix);
    }

    /**
     *
     * @param offsetX
     * @param offsetY
     * @param width 缩放后的宽度
     * @param height 缩放后的高度
     */
    public void setOffset(float offsetX, float offsetY, float width, float height) {
        // 将像素偏移换算为GL坐标(-1 ~ 1)中的平移量
        mOffsetMatrix[12] = calculateMatrix12(offsetX, width);
        // The y translation depends on mScaleHeight and mNavigatorHeight, which setScale must
        // already have stored.
        mOffsetMatrix[13] = calculateMatrix13(offsetY, height);
        setOffsetMatrix(mOffsetMatrix);
    }

    /**
     * Aligns the scaled quad's left edge to pixel offsetX and converts to GL units by dividing by
     * half the width. Example: width 1000, scale 0.5, offsetX 100 gives (100 - 250) / 500 = -0.3,
     * so the quad spanning 250..750 px moves left to start at 100 px.
     */
    private float calculateMatrix12(float offsetX, float width) {
        float matrix_12 = 0;
        if (0 != mFilterWidth) {
            matrix_12 = (offsetX
                + (mFilterWidth - (mFilterWidth * mScaleWidth))
                    * -1 / 2) / (mFilterWidth / 2.0f);
        }
        return matrix_12;
    }

    /**
     * Pixel y grows downward, so offsetY is subtracted, and the navigator height shrinks the area
     * the quad is centred in. Example: height 1000, navigator 100, scale 0.5, offsetY 100 gives
     * ((1000 - 100 - 500) / 2 - 100) / 500 = 0.2.
     */
    private float calculateMatrix13(float offsetY, float height) {
        float matrix_13 = 0;
        if (0 != mFilterHeight) {
            // 底板高 = mFilterHeight - mNavigatorHeight
            matrix_13 = ((mFilterHeight - mNavigatorHeight - mScaleHeight
                * mFilterHeight) / 2 - offsetY) / (mFilterHeight / 2.0f);

        }
        return matrix_13;
    }

    /**
     * Maps the crop rectangle onto the target rectangle. Example: crop (100, 50, 200x100) into
     * (300, 0, 400x200) gives scale 2 and 2, offsetX 300 - 200 = 100 and offsetY 0 - 100 = -100.
     * setScale comes first because setOffset reads the scale it stores.
     */
    public void cutRegionTo(Region crop, Region newImageRect) {
        // 计算缩放大小
        float newScaleWidth = newImageRect.getWidth() / crop.getWidth();
        float newScaleHeight = newImageRect.getHeight() / crop.getHeight();

        // 移动多少位置（需要考虑缩放后的结果）
        float offsetX = newImageRect.getX() - crop.getX() * newScaleWidth;
        float offsetY = newImageRect.getY() - crop.getY() * newScaleHeight;
        setScale(newScaleWidth, newScaleHeight);
        setOffset(offsetX, offsetY, newImageRect.getWidth(), newImageRect.getHeight());
    }

}
