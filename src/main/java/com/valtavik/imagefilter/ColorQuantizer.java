/*
 * Call setColorCount, then build on the pixels, before getPalette and findIndex.
 */
package com.valtavik.imagefilter;

/** Builds a palette of at most the set number of colours from pixels and maps colours onto it. */
public interface ColorQuantizer {
    void setColorCount(int count);

    void build(int[] pixels, int offset, int count);

    int[] getPalette();

    int findIndex(int rgb);
}
