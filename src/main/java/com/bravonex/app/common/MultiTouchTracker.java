/*
 * Gives pinch and rotate handlers the span and angle of the first two pointers of a touch event,
 * and asks the platform media scanner to index a newly written file. One stateless instance, built
 * eagerly, is shared through getInstance, so calls need no order. Both measurements return 0 when
 * fewer than two pointers are down.
 */
package com.bravonex.app.common;

import android.media.MediaScannerConnection;
import android.view.MotionEvent;

import com.bravonex.baselib.common.TheApplication;

/** Two-finger measurements for pinch and rotate gestures, and the media scan of saved files. */
public final class MultiTouchTracker {
    private static final MultiTouchTracker INSTANCE = new MultiTouchTracker();

    public static MultiTouchTracker getInstance() {
        return INSTANCE;
    }

    private MultiTouchTracker() {
    }

    /** Distance in pixels between the first two pointers, 0 with fewer than two. */
    public float getDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // Pointers at (300,400) and (0,0) give dx 300, dy 400 and a distance of 500.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Angle in degrees of the line from the second pointer to the first, 0 with fewer than two. */
    public float getRotation(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        // atan2 keeps the quadrant, so results run from -180 to 180; pointer 0 straight below
        // pointer 1 on screen (dy positive, since y grows downward) gives 90.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /** Makes a newly written file show up among the recent media. */
    public void record(String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(TheApplication.getAppContext(), new String[]{path}, null, null);
    }
}
