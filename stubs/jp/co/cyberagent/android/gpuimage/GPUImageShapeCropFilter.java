// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageShapeCropFilter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** Crops the input to a shape: the mask bitmap's alpha (white = keep) becomes the output alpha. */
public class GPUImageShapeCropFilter extends GPUImageTwoInputFilter {
    public static final String SHADER = "varying highp vec2 textureCoordinate;\nvarying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\nvoid main() {\n"
            + " lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + " lowp float m = texture2D(inputImageTexture2, textureCoordinate2).a;\n gl_FragColor = c * m;\n}";

    public GPUImageShapeCropFilter() { super(SHADER); }

    /** Sets the mask; {@code recycleOld} recycles the previous mask, {@code flip} turns it upside down for GL. */
    public void setBitmap(Bitmap mask, boolean recycleOld, boolean flip) {
        Bitmap old = getBitmap();
        if (flip && mask != null) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.preScale(1, -1);
            Bitmap flipped = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), m, false);
            if (flipped != mask) mask.recycle();
            mask = flipped;
        }
        setBitmap(mask);
        if (recycleOld && old != null && old != mask) old.recycle();
    }

    public void setBitmap(Bitmap mask, boolean recycleOld) { setBitmap(mask, recycleOld, false); }
}
