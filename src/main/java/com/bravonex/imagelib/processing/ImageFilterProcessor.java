/*
 * Gives the grid its own FilterProcessor type; every behaviour, including how the filter manager
 * is used, comes from the parent class.
 */
package com.bravonex.imagelib.processing;

import android.content.Context;

import com.bravonex.imagelib.effect.FilterProcessor;
import com.bravonex.imagelib.filter.FilterManager;

/** The processor the grid uses for each image's filter and adjustments. */
public class ImageFilterProcessor extends FilterProcessor {
    public ImageFilterProcessor(Context context, FilterManager filterManager) {
        super(context, filterManager);
    }
}
