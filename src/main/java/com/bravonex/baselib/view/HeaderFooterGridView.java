/*
 * Adds no behaviour to GridView: both constructors only pass their arguments on, so it measures,
 * lays out and scrolls like a plain GridView.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of the store detail dialogs. */
public class HeaderFooterGridView extends GridView {
    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
