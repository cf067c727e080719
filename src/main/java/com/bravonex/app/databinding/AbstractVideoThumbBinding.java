/*
 * Holds a single image view of a layout as a public final field, set once by the protected
 * constructor with the view a subclass found.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class AbstractVideoThumbBinding extends ViewDataBinding {
    // views
    public final ImageView videoThum;

    protected AbstractVideoThumbBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView videoThum
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.videoThum = videoThum;
    }

}
