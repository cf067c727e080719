/*
 * Static helpers for texture rotation: one tells whether a rotation swaps width and height, and
 * one mirrors flat x,y coordinate arrays.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Rotation helpers the app's GPUImage fork kept on util.TextureRotationUtil, which the served
 * library cannot extend (private constructor).
 */
public final class TextureRotations {
    private TextureRotations() {
    }

    /** True for a quarter turn (90 or 270 degrees, negative angles included), where width and height swap. */
    public static boolean isOrthoRotation(int degrees) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90. Adding 360 and taking %
        // 360 again turns it into 270.
        int d = ((degrees % 360) + 360) % 360;
        return d == 90 || d == 270;
    }

    /** A copy of the x,y texture coordinates mirrored horizontally (x to 1 - x) and/or vertically (y to 1 - y). */
    public static float[] flipTextureBuffer(float[] coords, boolean flipHorizontal, boolean flipVertical) {
        float[] out = coords.clone();
        // When the array has odd length, the last value has no partner and is copied unchanged.
        for (int i = 0; i + 1 < out.length; i += 2) {
            if (flipHorizontal) out[i] = 1f - out[i];
            if (flipVertical) out[i + 1] = 1f - out[i + 1];
        }
        return out;
    }
}
