/*
 * Runs the native smart blur on a copy of the bitmap's pixels and returns a new ARGB_8888 bitmap.
 * It uses the radius, threshold and pass count set beforehand, which default to 5, 10 and 1.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;

/** Edge-preserving blur (native smartblur); progress goes to the listener through {@link FilterLib#activeListener}. */
public class SmartBlurFilter extends Filter2 {
    private final Adjustable listener;
    private int radius = 5, threshold = 10, passes = 1;

    public SmartBlurFilter(Adjustable listener) { this.listener = listener; }

    public void setRadius(int radius) { this.radius = radius; }

    public void setThreshold(int threshold) { this.threshold = threshold; }

    public void setPasses(int passes) { this.passes = passes; }

    public Bitmap apply(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h], out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        // activeListener is static, and a null listener leaves it unchanged, so progress then goes
        // to whichever listener was set last.
        if (listener != null) FilterLib.activeListener = listener;
        // The threshold is passed as a one-element float array.
        FilterLib.smartblur(in, out, w, h, true, radius, new float[]{threshold}, passes);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    @Override public String toString() { return "Blur/Smart Blur..."; }
}
