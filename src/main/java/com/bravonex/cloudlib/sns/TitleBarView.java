/*
 * A plain frame layout for sign-in title bars. It has only the context constructor, so it can be
 * built from code but not inflated from XML.
 */
package com.bravonex.cloudlib.sns;

import android.content.Context;
import android.widget.FrameLayout;

/** Title bar of the sign-in screens; the screen fills the bar's views from its own layout. */
public class TitleBarView extends FrameLayout {
    public TitleBarView(Context context) {
        super(context);
    }
}
