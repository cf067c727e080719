/*
 * build counts pixels into 32,768 buckets of 5 bits per channel. The fullest buckets, up to the
 * colour count, become the palette entries. findIndex maps a colour to its nearest palette entry
 * by squared RGB distance and caches the answer per bucket. Alpha plays no part.
 */
package com.valtavik.imagefilter;

import java.util.Arrays;

/** Popularity quantizer: the most frequent colours at 5 bits per channel become the palette; lookups pick the nearest. */
public class PaletteQuantizer implements ColorQuantizer {
    private int colorCount = 256;
    private int[] palette = new int[0];
    private final int[] cache = new int[1 << 15];

    @Override public void setColorCount(int count) { colorCount = Math.max(1, count); }

    @Override public void build(int[] pixels, int offset, int count) {
        int[] hist = new int[1 << 15];
        for (int i = offset; i < offset + count; i++) hist[key(pixels[i])]++;
        Integer[] keys = new Integer[hist.length];
        for (int i = 0; i < keys.length; i++) keys[i] = i;
        // Buckets are sorted by count, fullest first; the sort is stable, so equal counts keep the
        // lower key first.
        Arrays.sort(keys, (a, b) -> hist[b] - hist[a]);
        int n = 0;
        while (n < colorCount && n < keys.length && hist[keys[n]] > 0) n++;
        palette = new int[Math.max(1, n)];
        for (int i = 0; i < n; i++) {
            int k = keys[i];
            // Each 5-bit channel goes back to 8 bits at the middle of its bucket: 31 becomes 31 <<
            // 3 | 4 = 252.
            palette[i] = 0xff000000 | (((k >> 10) & 31) << 19 | 4 << 16) | (((k >> 5) & 31) << 11 | 4 << 8) | ((k & 31) << 3 | 4);
        }
        // Input with no pixels yields a single opaque black entry.
        if (n == 0) palette[0] = 0xff000000;
        // -1 marks buckets not yet looked up against the new palette.
        Arrays.fill(cache, -1);
    }

    @Override public int[] getPalette() { return palette; }

    @Override public int findIndex(int rgb) {
        int k = key(rgb);
        // All colours in one bucket share the index found for the first of them.
        if (cache[k] >= 0) return cache[k];
        int best = 0, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((rgb >> 16) & 0xff) - ((palette[i] >> 16) & 0xff), dg = ((rgb >> 8) & 0xff) - ((palette[i] >> 8) & 0xff),
                    db = (rgb & 0xff) - (palette[i] & 0xff), d = dr * dr + dg * dg + db * db;
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return cache[k] = best;
    }

    private static int key(int rgb) { return ((rgb >> 19) & 31) << 10 | ((rgb >> 11) & 31) << 5 | ((rgb >> 3) & 31); }
}
