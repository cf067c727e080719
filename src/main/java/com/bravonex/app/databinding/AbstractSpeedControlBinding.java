/*
 * Holds a StartPointSeekBar, a TextView and the binding of an included title bar layout, so
 * callers reach the included layout's views through its own binding.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.videoedit.view.StartPointSeekBar;
import com.bravonex.baselib.databinding.FragmentTitleBarBinding;

public abstract class AbstractSpeedControlBinding extends ViewDataBinding {
    // holder for include layouts
    public final FragmentTitleBarBinding titleBar;
    // views
    public final StartPointSeekBar seekbar;
    public final TextView speedText;

    protected AbstractSpeedControlBinding(Object _bindingComponent, View _root, int _localFieldCount
        , StartPointSeekBar seekbar, TextView speedText, FragmentTitleBarBinding titleBar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.seekbar = seekbar;
        this.speedText = speedText;
        this.titleBar = titleBar;
        // Registers the included binding as a child of this one so the base class can pass changes
        // on to it; the field must already be assigned when this runs.
        setContainedBinding(this.titleBar);
    }

}
