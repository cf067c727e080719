/*
 * Holds direct references to the three views of a layout: a ConstraintLayout root, an
 * IconFontTextView and a TextView. Callers reach these views through the fields without looking up
 * ids.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.view.IconFontTextView;

public abstract class AbstractFunctionTextBinding extends ViewDataBinding {
    // views
    public final TextView functionText;
    public final IconFontTextView iconfontText;
    public final ConstraintLayout rootLayout;

    /**
     * Only subclasses call this, passing views they have already found in the inflated tree; each
     * field is set once here.
     */
    protected AbstractFunctionTextBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView functionText, IconFontTextView iconfontText, ConstraintLayout rootLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.functionText = functionText;
        this.iconfontText = iconfontText;
        this.rootLayout = rootLayout;
    }

}
