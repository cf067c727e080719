/*
 * Holds immutable weights: the constructor copies the array in and getKernelData copies it out.
 */
package com.valtavik.imagefilter;

/** A convolution kernel: width x height weights, row by row. */
public class Kernel {
    private final int width, height;
    private final float[] data;

    public Kernel(int width, int height, float[] data) {
        // Longer arrays are accepted, and the extra entries are kept and copied out too.
        if (data.length < width * height) throw new IllegalArgumentException("kernel data shorter than width*height");
        this.width = width;
        this.height = height;
        this.data = data.clone();
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public float[] getKernelData(float[] out) {
        // A passed array shorter than the data makes arraycopy throw.
        if (out == null) out = new float[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }
}
