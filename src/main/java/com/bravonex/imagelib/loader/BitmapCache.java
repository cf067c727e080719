/*
 * Shows filter thumbnails in ImageViews from an LRU memory cache and loads misses in the
 * background. display() serves a cached bitmap at once. Otherwise it sets the placeholder and, for
 * normal filters, starts a LoadTask on a single executor, tagging the view with it. The task
 * decodes or fetches a bitmap through the BitmapLoader, then rotates, processes and crops it under
 * a shared lock. It caches the result and sets it only if the view still carries that task.
 * release() clears the cache under the same lock and runs the callback's two steps.
 */
package com.bravonex.imagelib.loader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.bravonex.baselib.image.ThumbnailLoader;
import com.bravonex.baselib.cache.LruMemoryCache;
import com.bravonex.baselib.common.BaseAsyncTask;
import com.bravonex.imagelib.filter.FilterUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapCache {

    // 1: decode from the loader's stream, otherwise ask the loader for a bitmap
    private int loadMode = 1;
    private BitmapLoader bitmapSource;

    private final LruMemoryCache cache;

    /**
     * Static, so every instance shares it: loads and releases across all caches are serialized
     * against each other.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Passed by value to each task when it is queued, so a task sees the flag as it was when
     * display() started it.
     */
    private Boolean released = false;

    public BitmapCache(LruMemoryCache lruMemoryCache) {
        cache = lruMemoryCache;
    }

    public void display(ImageView targetView, FilterCacheKey request,
            Drawable placeholder) {
        // setBitmapSource must be called before any display().
        if (null == bitmapSource) {
            throw new RuntimeException("not set bitmap loader");
        }
        final Bitmap bmp = cache.get(request.key);
        if (bmp != null) {
            targetView.setImageBitmap(bmp);
            return;
        }

        targetView.setImageDrawable(placeholder);
        // Only normal filters are loaded; for any other filter the placeholder stays.
        if (FilterUtils.isNormalFilter(request.filterInfo)
                && shouldLoad(targetView, request)) {
            LoadTask task = new LoadTask(this, targetView, request, cache);
            // The tag marks the view's current task; deliverResult checks it so a reused view
            // shows only its latest image.
            targetView.setTag(task);
            task.executeOnExecutor(BaseAsyncTask.SINGLE_EXECUTOR, released, bitmapSource);
        }
    }

    public void setLoadMode(int mode) {
        loadMode = mode;
    }

    /**
     * Returns false when the view already has an unfinished task for the same key, so a repeat
     * display() does not queue a duplicate. A task for a different key, or a finished task, is
     * cancelled and replaced.
     */
    private boolean shouldLoad(ImageView view, FilterCacheKey request) {
        LoadTask loadTask = (LoadTask) view.getTag();
        if (null == loadTask) {
            return true;
        } else {
            if (loadTask.request.key.equals(request.key)
                    && loadTask.getStatus() != BaseAsyncTask.Status.FINISHED) {
                return false;
            } else {
                loadTask.cancel(true);
                return true;
            }
        }
    }

    public void setBitmapSource(BitmapLoader loader) {
        bitmapSource = loader;
    }

    /**
     * Later calls return at once. With a null callback, only the cache is cleared.
     */
    public void release(ReleaseCallback callback) {
        if (released)
            return;

        lock.lock();
        try {
            released = true;
            if (null != cache) {
                cache.clear();
            }

            if (null == callback)
                return;

            new ReleaseTask(callback)
                    .executeOnExecutor(BaseAsyncTask.SINGLE_EXECUTOR);
        } finally {
            lock.unlock();
        }
    }

    private static class LoadTask extends BaseAsyncTask {

        private final WeakReference<BitmapCache> loaderRef;
        private final WeakReference<ImageView> viewRef;
        private final FilterCacheKey request;
        private final LruMemoryCache cache;

        public LoadTask(BitmapCache loader, ImageView view, FilterCacheKey request,
                LruMemoryCache cache) {
            loaderRef = new WeakReference<>(loader);
            viewRef = new WeakReference<>(view);
            this.request = request;
            this.cache = cache;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bitmap) result);
        }

        /**
         * Holds the static lock for the whole load, so it never overlaps a release() that is
         * clearing the cache.
         */
        protected Bitmap loadInBackground(Object... params) {
            if (isCancelled())
                return null;
            lock.lock();
            Bitmap bmp = null;
            try {
                // params[0] is the released flag and params[1] is the BitmapLoader, in the order
                // display() passes them.
                boolean isRelease = (Boolean) params[0];

                if (isRelease) {
                    return null;
                }

                int width = request.options.width;
                int height = request.options.height;
                BitmapLoader bitmapLoader = (BitmapLoader) params[1];
                BitmapCache owner = loaderRef.get();
                if (null == owner) {
                    return null;
                }
                // Mode 1 decodes the stream to the requested size and config, and the stream is
                // closed here whatever the decode does.
                if (owner.loadMode == 1) {
                    FileInputStream inputStream = bitmapLoader.openStream(request);
                    if (null == inputStream) {
                        return null;
                    }
                    try {
                        bmp = ThumbnailLoader.getInstance()
                                .decode(inputStream, width, height,
                                        request.options.config);
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                } else {
                    bmp = bitmapLoader.loadBitmap(request);
                }

                if (null == bmp) {
                    return null;
                }

                // rotate image
                int rotation = request.options.rotation;
                // Only positive angles rotate; 0 or a negative value leaves the bitmap as decoded.
                if (rotation > 0) {
                    Matrix rotatedMatrix = new Matrix();
                    rotatedMatrix.postRotate(rotation);
                    Bitmap rotatedImage = Bitmap.createBitmap(bmp, 0, 0,
                            bmp.getWidth(), bmp.getHeight(),
                            rotatedMatrix, true);

                    // createBitmap may return the same object, so the source is recycled only when
                    // a new bitmap was made.
                    if (rotatedImage != bmp && !bmp.isRecycled()) {
                        bmp.recycle();
                    }

                    bmp = rotatedImage;
                }

                //process image
                if (null != request.processor) {
                    // A processor may return the input, a new bitmap or null. A new bitmap
                    // replaces the input and the input is recycled; a null or recycled result
                    // drops the image.
                    Bitmap processedImage = request.processor.process(bmp, request);
                    if (null != processedImage && bmp != processedImage) {
                        if (null != bmp && !bmp.isRecycled()) {
                            bmp.recycle();
                        }
                        bmp = processedImage;
                    }
                    if (null == processedImage || processedImage.isRecycled()) {
                        bmp.recycle();
                        bmp = null;
                    }
                }

                // extract image
                if (null != bmp && !bmp.isRecycled()) {
                    // Centre-crops to the requested width and height and recycles the uncropped
                    // input.
                    bmp = ThumbnailUtils.extractThumbnail(bmp, width, height,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            } finally {
                lock.unlock();
            }

            return bmp;
        }

        /**
         * The result is cached even if the view has moved on, so a later display() can use it.
         */
        protected void deliverResult(Bitmap result) {
            if (isCancelled())
                return;

            if (null == result)
                return;

            cache.put(request.key, result);
            ImageView target = viewRef.get();

            if (null == target)
                return;

            LoadTask loadTask = (LoadTask) target.getTag();

            // Skips views whose tag now points at another task.
            if (null == loadTask || loadTask != this)
                return;

            target.setImageBitmap(result);
        }
    }

    private static class ReleaseTask extends BaseAsyncTask {

        private final ReleaseCallback callback;

        public ReleaseTask(ReleaseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return releaseInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onReleaseFinished((Boolean) result);
        }

        /**
         * onRelease runs in the background; onReleased follows through onPostExecute after it
         * returns.
         */
        protected Boolean releaseInBackground(Object... params) {
            if (null == callback)
                return false;
            callback.onRelease();
            return true;
        }

        protected void onReleaseFinished(Boolean result) {
            if (null == callback)
                return;
            callback.onReleased();

        }
    }

    public interface ReleaseCallback {
        void onRelease();

        void onReleased();
    }

    /**
     * openStream is used when loadMode is 1 and loadBitmap otherwise; either may return null to
     * skip the image.
     */
    public interface BitmapLoader {
        FileInputStream openStream(FilterCacheKey request);

        Bitmap loadBitmap(FilterCacheKey request);
    }

    public interface BitmapProcessor {
        Bitmap process(Bitmap input, FilterCacheKey request);
    }

}
