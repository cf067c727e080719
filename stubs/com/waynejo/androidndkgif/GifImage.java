// Stand-in for androidndkgif (com.waynejo:androidndkgif, native, not served by any registry): one GIF frame and its delay.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

public class GifImage {
    public Bitmap bitmap;
    public int delayMs;

    public GifImage(Bitmap bitmap, int delayMs) {
        this.bitmap = bitmap;
        this.delayMs = delayMs;
    }
}
