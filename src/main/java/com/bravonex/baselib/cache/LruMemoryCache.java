/*
 * Wraps the platform LruCache so that entries are weighed in bytes, and null keys or null bitmaps
 * are ignored instead of being passed on.
 */
package com.bravonex.baselib.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Bitmaps by key, the least recently used dropped once their pixels pass maxBytes. */
public class LruMemoryCache {
    private final LruCache<String, Bitmap> cache;

    public LruMemoryCache(int maxBytes) {
        // LruCache rejects a maximum size of zero or below, so the budget is clamped to at least
        // 1.
        cache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The weight is the bitmap's allocation: a 100x100 ARGB_8888 bitmap counts as
                // 40000 bytes.
                return value.getAllocationByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
