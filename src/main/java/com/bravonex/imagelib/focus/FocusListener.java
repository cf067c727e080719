/*
 * Turns raw touch events into the angle of a two-finger twist. The caller forwards every
 * MotionEvent to onTouchEvent. The second finger going down records the angle of the line between
 * the first two pointers. Each move recomputes that line's angle, stores the difference and calls
 * the listener, which reads it back through getAngle. Lifting any finger ends the gesture until
 * two fingers are down again.
 */
package com.bravonex.imagelib.focus;

import android.view.MotionEvent;

/** Two-finger rotation detector: reports the angle (degrees) turned since the second finger went down. */
public class FocusListener {
    public interface RotationListener {
        void onRotationChanged(FocusListener detector);
    }

    private final RotationListener listener;
    private float startAngle, angle;
    private boolean active;

    public FocusListener(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a gesture; a third finger going down leaves the
                // start angle alone.
                if (event.getPointerCount() == 2) {
                    startAngle = angleOf(event);
                    angle = 0;
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    // The raw difference can pass ±180 when the line crosses the left-pointing
                    // direction, so it is folded back: start 170 and now -170 give -340, and
                    // adding 360 gives 20, the real turn.
                    float a = angleOf(event) - startAngle;
                    while (a > 180) a -= 360;
                    while (a < -180) a += 360;
                    angle = a;
                    if (listener != null) listener.onRotationChanged(this);
                }
                break;
            // Any finger lifting stops updates, even if two or more fingers remain down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
        // Every event is reported as handled.
        return true;
    }

    private static float angleOf(MotionEvent e) {
        // Angle of the line from pointer index 0 to pointer index 1, in degrees from -180 to 180,
        // with y growing downward as in view coordinates.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
