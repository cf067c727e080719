/*
 * Renders one bitmap off screen through GPUImage, using the chain the FilterManager builds from
 * its current filter and adjustment values. Any case with nothing to render, or no GLES 2 support,
 * returns the input bitmap unchanged. A caller must therefore not assume the result is a new
 * bitmap.
 */
package com.bravonex.imagelib.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.filter.FilterManager;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/** Renders a bitmap through the filter chain that the manager builds for it (GPUImage, off screen). */
public class FilterProcessor {
    protected final Context context;
    protected final FilterManager filterManager;

    public FilterProcessor(Context context, FilterManager filterManager) {
        this.context = context;
        this.filterManager = filterManager;
    }

    public FilterManager getFilterManager() { return filterManager; }

    /** The filtered picture, or the source itself when there is nothing to render or no OpenGL ES 2 to render with. */
    public Bitmap process(Bitmap source) {
        if (source == null || source.isRecycled() || filterManager == null) return source;
        GPUImage gpuImage;
        try {
            // GPUImage's constructor throws IllegalStateException when the device lacks OpenGL ES
            // 2.0. That case is logged and the picture is returned unfiltered.
            gpuImage = new GPUImage(context);
        } catch (IllegalStateException noGles2) {
            AppLog.warn("filter not applied: " + noGles2.getMessage());
            return source;
        }
        // The chain is sized to the source bitmap, and the final true asks the manager for the
        // saving variant of the chain.
        gpuImage.setFilter(filterManager.createFilter(filterManager.getFilterInfo(), source.getWidth(), source.getHeight(),
                filterManager.getAdjustParams(), true));
        Bitmap out = gpuImage.getBitmapWithFilterApplied(source);
        // A null render result also falls back to the source.
        return out != null ? out : source;
    }
}
