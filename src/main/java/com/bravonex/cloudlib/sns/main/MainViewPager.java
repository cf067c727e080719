/*
 * ViewPager that ignores touch and D-pad left/right paging, so pages change only through calls
 * from code. It also records the left, top and right system window insets and passes zero for
 * those sides to its children, keeping the bottom inset. Its constructor clears the accessibility
 * delegate that ViewPager installs.
 */
package com.bravonex.cloudlib.sns.main;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class MainViewPager extends ViewPager {
    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing null drops ViewPager's own accessibility delegate, including its page-scroll
        // actions.
        ViewCompat.setAccessibilityDelegate(this, null);
    }

    /**
     * Holds left, top and right at indexes 0 to 2; index 3 is never written.
     */
    private int[] insets = new int[4];

    /*
        Disable swipe gestures
    */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting and never consuming touches means no drag can start a page change;
        // touches still reach the children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ViewPager's dispatchKeyEvent falls back to executeKeyEvent, so the override below still
        // filters keys.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        // Returning false leaves D-pad left/right unhandled, so they never flip pages; other keys
        // still go to ViewPager's handling.
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return false;
        }

        return super.executeKeyEvent(event);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The Rect is changed in place before super runs: insets of (0, 48, 0, 96) store top 48,
        // and super sees (0, 0, 0, 96).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }

        return super.fitSystemWindows(insets);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets[0] = insets.getSystemWindowInsetLeft();
            this.insets[1] = insets.getSystemWindowInsetTop();
            this.insets[2] = insets.getSystemWindowInsetRight();
            // Same as fitSystemWindows for newer platforms: keep the insets, hand children zero
            // left, top and right insets.
            insets = super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0,
                    insets.getSystemWindowInsetBottom()));
        }

        // Below KITKAT_WATCH the insets come back unchanged, without recording them or calling
        // super.
        return insets;
    }
}
