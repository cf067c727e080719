/*
 * Gives every filter panel a shared place for the preview cache that its filter list loads
 * thumbnails through. A subclass builds the cache in initImageCache, and releaseResources drops it
 * so that a later initImageCache starts fresh.
 */
package com.bravonex.imagelib.filter;

import androidx.fragment.app.Fragment;

import com.bravonex.imagelib.loader.BitmapCache;

/**
 * Base of the filter panels: holds the memory cache their filter previews load through, which each
 * panel builds in initImageCache while attached, and frees it when its view goes.
 */
public abstract class FilterParentFragment extends Fragment {
    /** Preview cache of the filter list; null until initImageCache has run. */
    protected BitmapCache imageCache;
    /** Applied to each loaded preview before it is cached; none unless a panel sets one. */
    protected BitmapCache.BitmapProcessor previewSource;

    /** Builds imageCache and its loader; does nothing while the fragment is not added. */
    public abstract void initImageCache();

    /** Clears the preview cache; it is built again by the next initImageCache. */
    public void releaseResources() {
        if (imageCache != null) {
            imageCache.release(null);
            // Clearing the field lets the next initImageCache know it must build a new cache.
            imageCache = null;
        }
    }
}
