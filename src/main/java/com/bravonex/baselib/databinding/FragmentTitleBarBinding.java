/*
 * Declares the three views of the title-bar layout as final fields for binding subclasses to fill.
 */
package com.bravonex.baselib.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** The panel title bar: a title between cancel and confirm. */
public abstract class FragmentTitleBarBinding extends ViewDataBinding {
    public final FrameLayout cancelContainer;
    public final FrameLayout confirmContainer;
    public final TextView titleText;

    /**
     * The subclass passes the views it has found, so the fields are set once and never change.
     */
    protected FragmentTitleBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                      FrameLayout cancelContainer, FrameLayout confirmContainer, TextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cancelContainer = cancelContainer;
        this.confirmContainer = confirmContainer;
        this.titleText = titleText;
    }
}
