/*
 * Holds the target size, the bitmap config and the rotation in degrees used for one thumbnail
 * load.
 */
package com.bravonex.imagelib.loader;

import android.graphics.Bitmap;

public class LoadOptions {
    public int width;
    public int height;
    public Bitmap.Config config;
    public int rotation;

    public LoadOptions(int width, int height, Bitmap.Config config,
            int rotation) {
        this.width = width;
        this.height = height;
        this.config = config;
        this.rotation = rotation;
    }
}
