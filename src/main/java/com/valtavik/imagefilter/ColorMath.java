/*
 * Does per-channel arithmetic on packed ARGB ints, with op codes picking the blend.
 */
package com.valtavik.imagefilter;

/** Channel helpers for the pixel filters. */
public class ColorMath {
    public static final int REPLACE = 0, NORMAL = 1, MIN = 2, MAX = 3, ADD = 4, SUBTRACT = 5, DIFFERENCE = 6, MULTIPLY = 7;

    public static int clamp(int c) { return c < 0 ? 0 : Math.min(c, 255); }

    /** Combines rgb2 into rgb1 channel by channel with the given op; alpha is the larger of the two. */
    public static int combinePixels(int rgb1, int rgb2, int op) {
        if (op == REPLACE) return rgb2;
        // >>> keeps the alpha byte unsigned; the channel loop then goes red (16), green (8), blue
        // (0).
        int a = Math.max(rgb1 >>> 24, rgb2 >>> 24), out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c1 = (rgb1 >> shift) & 0xff, c2 = (rgb2 >> shift) & 0xff, c;
            switch (op) {
                case MIN: c = Math.min(c1, c2); break;
                case MAX: c = Math.max(c1, c2); break;
                case ADD: c = clamp(c1 + c2); break;
                case SUBTRACT: c = clamp(c1 - c2); break;
                case DIFFERENCE: c = Math.abs(c1 - c2); break;
                // Keeps the product in 0..255: 200 * 128 / 255 = 100 after integer division.
                case MULTIPLY: c = c1 * c2 / 255; break;
                // NORMAL and unknown codes take rgb2's channel; unlike REPLACE, the alpha is still
                // the larger of the two.
                default: c = c2;
            }
            out |= c << shift;
        }
        return (a << 24) | out;
    }
}
