/*
 * Shares one thumbnail cache across the whole process through a static LruCache; clear empties it.
 */
package com.bravonex.videolib.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Process-wide memory cache of video thumbnails, bounded to 8 MB of pixels. */
public final class VideoThumbMemCache {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are sized by their pixel bytes, so the 8 MB limit counts bytes, not bitmaps:
            // a 256x256 ARGB_8888 thumbnail counts 262,144.
            return value.getByteCount();
        }
    };

    public static void clear() {
        CACHE.evictAll();
    }
}
