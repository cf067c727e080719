package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stands for the app's own TabLayout subclass of the background panel (not part of Material); the
 * panel uses only TabLayout's own API on it.
 */
public class BgTabLayout extends TabLayout {
    public BgTabLayout(Context context) {
        super(context);
    }

    public BgTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
