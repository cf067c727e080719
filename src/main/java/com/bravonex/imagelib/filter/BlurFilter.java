/*
 * Blurs bitmaps on the CPU by copying pixels into an int array, running FilterLib's native blur
 * over it, and writing the result into a fresh ARGB_8888 bitmap, so the source is left untouched.
 * process is the same as apply. Radius comes from setRadius directly, or from a 0..100 intensity
 * through setIntensity.
 */
package com.bravonex.imagelib.filter;

import android.graphics.Bitmap;

import com.valtavik.imagefilter.FilterLib;

/** Blurs a copy of a bitmap on the CPU with FilterLib's native fast blur; intensity 0..100 maps to radius 1..25. */
public class BlurFilter {
    public static final int MAX_RADIUS = 25;
    private int radius = 10;
    private String imagePath;
    private String filterName;

    /** The file the bitmap was decoded from; a bitmap that can't be read is decoded again from it. */
    public void setImagePath(String path) { imagePath = path; }

    public void setFilterName(String name) { filterName = name; }

    public String getFilterName() { return filterName; }

    /**
     * Integer math: intensity 50 gives 50*25/100 = 12, and intensity 3 gives 0, which is raised to
     * 1. Values above 100 cap at radius 25; zero or negative values give 1.
     */
    public void setIntensity(int intensity) { radius = Math.max(1, Math.min(100, intensity) * MAX_RADIUS / 100); }

    public void setRadius(int radius) { this.radius = Math.max(1, radius); }

    public int getRadius() { return radius; }

    public Bitmap apply(Bitmap src) {
        // A missing or recycled bitmap is decoded again from the remembered file; without a path,
        // or when decoding fails, the result is null.
        if ((src == null || src.isRecycled()) && imagePath != null) src = android.graphics.BitmapFactory.decodeFile(imagePath);
        if (src == null || src.isRecycled()) return null;
        int w = src.getWidth(), h = src.getHeight();
        // One int per pixel, so memory grows with width × height; a 4000×3000 image needs
        // 12,000,000 ints.
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // The blur works in place on the array; the source bitmap is not changed.
        FilterLib.fastblur(pixels, w, h, radius);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    public Bitmap process(Bitmap src) { return apply(src); }
}
