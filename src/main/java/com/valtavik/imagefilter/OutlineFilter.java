/*
 * Copies the bitmap's pixels into an array and hands them to the native pencil sketch with the
 * multiplier. A new ARGB_8888 bitmap is built from the result, leaving the source untouched.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;

/** Pencil outline: the native grey/invert/blur/dodge sketch of the bitmap (light background, dark edges). */
public class OutlineFilter extends Filter2 {
    private int pencilMultiplier = 1;

    public void setPencilMultiplier(int multiplier) { pencilMultiplier = multiplier; }

    public Bitmap apply(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // The returned array is read as w*h pixels, row by row.
        int[] out = FilterLib.pencilSketchImage(pixels, w, h, pencilMultiplier);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    @Override public String toString() { return "Stylize/Outline"; }
}
