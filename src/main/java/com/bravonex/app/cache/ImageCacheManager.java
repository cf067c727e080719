/*
 * Builds one Volley RequestQueue the first time it is asked for. That call creates a disk cache in
 * the "volley" folder under the app's cache directory, pairs it with an HttpURLConnection network
 * and starts the queue's threads; later calls return the same queue.
 */
package com.bravonex.app.cache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.bravonex.baselib.common.TheApplication;

import java.io.File;

/**
 * Holds the process-wide Volley request queue, created and started on first use.
 */
public class ImageCacheManager {
    private static final ImageCacheManager instance = new ImageCacheManager();
    private RequestQueue requestQueue;

    public static ImageCacheManager getInstance() {
        return instance;
    }

    /**
     * This is synchronized, so two first calls at the same time cannot build two queues.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            File cacheDir = new File(TheApplication.getAppContext().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }
}
