/*
 * Groups image routines implemented natively in the filterlib library with a pure-Java grayscale
 * and a static slot for the Adjustable that currently receives progress. The library is loaded
 * once, when the class initialises.
 */
package com.valtavik.imagefilter;

import android.graphics.Color;
import android.util.Log;

public class FilterLib {
	/**
	 * One shared static slot: GouacheFilter puts itself here during its smart blur and sets it
	 * back to null afterwards.
	 */
	public static Adjustable activeListener; 
    public native static void invertImage(int[] colors, int width, int height);
    public native static void fastblur(int[] colors, int width, int height, int radius);
    public native static void grayImage(int[] colors, int width, int height);
    public native static void grayInvertImage(int[] colors, int[] testMap, int width, int height);
    public native static void thresholdImage(int[] colors, int width, int height, int strength);
    public native static void minimumblur(int[] inPixels, int[] outPixels, int width, int height, int radius);
    public native static void smartblur(int[] inPixels, int[] outPixels, int width, int height, boolean type, int radius, float[] threshold, int passes);
    public native static void colorDodge(int[] inPixels, int[] outPixels, int width, int height);
    public native static void halftone(int[] inPixels, int[] outPixels, int width, int height, float[] usercolor, float size);
    public native static int[] pencilSketchImage(int[] colors, int width, int height, int pencilMultiplier);
    public native static int[] crayonSketchImage(int[] colors, int width, int height, int pencilMultiplier);

    
    static public void grayscale(int[] colors, int w, int h) {
        for (int y = 0; y < h; y++) 
        {
            for (int x = 0; x < w; x++) 
            {
                int p = y * w + x;
                // The integer luma weights sum to 256, so the shift divides by 256; white
                // (255,255,255) stays 255.
                int value = (Color.red(colors[p]) * 77 + Color.green(colors[p]) * 151 + Color.blue(colors[p]) * 28)>>8;
                // Color.rgb sets alpha to 255, replacing any original transparency.
                colors[p] = Color.rgb(value, value, value);
            }
        }
    }

    static {
        // A load failure is only logged, so the class still initialises; any native method called
        // afterwards throws UnsatisfiedLinkError.
        try {
           System.loadLibrary("filterlib");
        } catch (Throwable e) {
           Log.e("FilterLib","load filterlib failed.");
           e.printStackTrace();
        }
    }
}
