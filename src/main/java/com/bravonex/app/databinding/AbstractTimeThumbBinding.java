/*
 * Holds two text views and a VideoThumHorizontalScrollView of one layout as public final fields,
 * all set once by the constructor.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class AbstractTimeThumbBinding extends ViewDataBinding {
    // views
    public final TextView currentTime;
    public final com.bravonex.app.release.VideoThumHorizontalScrollView timeThumb;
    public final TextView totalTime;

    /**
     * The scroll view sits between the two text views in this list, so subclasses must pass their
     * casts in this order.
     */
    protected AbstractTimeThumbBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView currentTime, com.bravonex.app.release.VideoThumHorizontalScrollView timeThumb, TextView totalTime
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.currentTime = currentTime;
        this.timeThumb = timeThumb;
        this.totalTime = totalTime;
    }

}
