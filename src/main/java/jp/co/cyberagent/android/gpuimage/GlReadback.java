/*
 * Copies a w x h rectangle of the framebuffer GL currently reads from into an ARGB_8888 bitmap. GL
 * returns bytes in RGBA order with rows running bottom-up, and Bitmap expects ARGB ints with rows
 * running top-down, so each pixel is converted and moved to a mirrored row.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;

import java.nio.IntBuffer;

/**
 * Reads the bound GL surface back into a bitmap (the app's GPUImage fork kept this on OpenGlUtils, which the served
 * library lacks). Call it on the GL thread.
 */
public final class GlReadback {
    private GlReadback() {
    }

    /** The w x h pixels at (x, y), top row first; throws GLException when GL reports an error. */
    public static Bitmap loadGLSurfaceContentToBitmap(int x, int y, int w, int h) {
        int[] rgba = new int[w * h];
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(rgba));
        // The error is checked before any conversion, so a failed read throws instead of returning
        // a bitmap built from the zero-filled array.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GLException(error, "glReadPixels failed: " + error);
        }
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // GL rows run bottom-up and each int holds A,B,G,R from the high byte down: swap R and B.
                int p = rgba[row * w + col];
                // Example: p = 0x80FF0000 becomes 0x800000FF, and row 0 of the read lands in row h
                // - 1. The & 0xff drops the sign bits that >> copies in.
                argb[(h - 1 - row) * w + col] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }
}
