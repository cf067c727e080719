/*
 * A process-wide singleton LruCache of decoded bitmaps, keyed by path.
 */
package com.bravonex.app.release;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/** Decoded cell photos kept in memory by path, up to an eighth of the heap. */
public class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();

    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    /** The cached bitmap, or null when none is cached or it was recycled. */
    public Bitmap get(String key) {
        if (key == null) return null;
        Bitmap bitmap = cache.get(key);
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) cache.put(key, bitmap);
    }
}
