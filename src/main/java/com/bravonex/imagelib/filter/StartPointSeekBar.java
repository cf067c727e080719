/*
 * Wraps a SeekBar so callers work in signed values centred on zero while the platform bar keeps
 * its 0-based progress. Every value passing in or out is shifted by min: setProgress subtracts it
 * and the listener adapter adds it back. setRange changes min and max but keeps the current value
 * where it fits, and notifyWhileDragging decides whether drags report continuously or only on
 * release.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/** A seek bar whose thumb starts in the middle: its value runs from -RANGE to RANGE, 0 at the start point. */
public class StartPointSeekBar extends AppCompatSeekBar {
    public static final int RANGE = 150;
    private int min = -RANGE;
    private boolean notifyWhileDragging = true;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(StartPointSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Raw progress runs from 0 to 2*RANGE = 300, so raw 150 is value 0.
        setMax(2 * RANGE);
        // Calls the base method with a raw position: RANGE raw is value 0. The overridden
        // setProgress would read it as a value instead.
        super.setProgress(RANGE);
    }

    /** Values run from min to max instead of -RANGE..RANGE. */
    public void setRange(int min, int max) {
        // The value is read before min changes, so it survives the change. Example: value 0 with
        // setRange(-50, 50) gives max 100 and raw progress 50.
        int value = getProgress() + this.min;
        this.min = min;
        setMax(max - min);
        // Values outside the new range are clamped to its nearest end.
        setProgress(Math.max(min, Math.min(max, value)));
    }

    /** When off, a drag reports its value once, on release. */
    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    /** Moves the thumb to value (min..max). */
    @Override
    public synchronized void setProgress(int value) {
        // Example: with min -150, value 0 becomes raw 150, and value -150 becomes raw 0.
        super.setProgress(value - min);
    }

    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener == null ? null : new SeekBar.OnSeekBarChangeListener() {
            private boolean dragging;
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Reports outside a drag (programmatic or tap changes) always go through; during a
                // drag they are suppressed when notifyWhileDragging is off.
                if (notifyWhileDragging || !dragging) listener.onProgressChanged(StartPointSeekBar.this, progress + min, fromUser);
            }
            public void onStartTrackingTouch(SeekBar s) { dragging = true; listener.onStartTrackingTouch(StartPointSeekBar.this); }
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                // With notifications held back, the final value is reported once here, flagged as
                // from the user, before the stop callback.
                if (!notifyWhileDragging) listener.onProgressChanged(StartPointSeekBar.this, s.getProgress() + min, true);
                listener.onStopTrackingTouch(StartPointSeekBar.this);
            }
        });
    }
}
