/*
 * Runs every load on one worker thread in submission order and tags it with a generation number. A
 * result is delivered only if its number still matches the counter when it reaches the main
 * thread.
 */
package com.bravonex.imagelib.blur;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bravonex.imagelib.filter.BlurFilter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blurs a background source off the main thread (the given bitmap, or the image at path when it is
 * null) and hands the result to the callback on the main thread. A newer load or cancel() drops
 * the result of an older one.
 */
public class BlurLoader {
    public interface BlurCallback {
        void onBlurred(Bitmap bitmap);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    public void load(final String path, final Bitmap bitmap, final int radius, final BlurCallback callback) {
        // Superseded jobs still run to the end; only their delivery is skipped.
        final int current = ++generation;
        executor.execute(() -> {
            BlurFilter filter = new BlurFilter();
            filter.setImagePath(path);
            filter.setRadius(radius);
            final Bitmap result = filter.apply(bitmap);
            mainHandler.post(() -> {
                // Null results and a null callback are dropped silently.
                if (current == generation && result != null && callback != null) {
                    callback.onBlurred(result);
                }
            });
        });
    }

    public void cancel() {
        // Bumping the counter makes every outstanding job's number stale, so none of their results
        // are delivered.
        generation++;
    }
}
