/*
 * Lets a focus mask hand every touch event to its host.
 */
package com.bravonex.imagelib.focus;

import android.view.MotionEvent;

/** Told of each touch on a focus mask, so the host can pass it on to the picture below. */
public interface MaskViewCallback {
    void onMaskTouch(MotionEvent event);
}
