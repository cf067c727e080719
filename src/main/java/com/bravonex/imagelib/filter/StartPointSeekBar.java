package com.bravonex.imagelib.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/** A seek bar whose thumb starts in the middle: its value runs from -RANGE to RANGE, 0 at the start point. */
public class StartPointSeekBar extends AppCompatSeekBar {
    public static final int RANGE = 150;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(StartPointSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(2 * RANGE);
        super.setProgress(RANGE);
    }

    /** Moves the thumb to value (-RANGE..RANGE). */
    @Override
    public synchronized void setProgress(int value) {
        super.setProgress(value + RANGE);
    }

    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener == null ? null : new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { listener.onProgressChanged(StartPointSeekBar.this, progress - RANGE, fromUser); }
            public void onStartTrackingTouch(SeekBar s) { listener.onStartTrackingTouch(StartPointSeekBar.this); }
            public void onStopTrackingTouch(SeekBar s) { listener.onStopTrackingTouch(StartPointSeekBar.this); }
        });
    }
}
