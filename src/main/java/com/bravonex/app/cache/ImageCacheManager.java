package com.bravonex.app.cache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravonex.baselib.common.TheApplication;

/**
 * Holds the process-wide Volley request queue, created on first use.
 */
public class ImageCacheManager {
    private static final ImageCacheManager instance = new ImageCacheManager();
    private RequestQueue requestQueue;

    public static ImageCacheManager getInstance() {
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(TheApplication.getAppContext());
        }
        return requestQueue;
    }
}
