/*
 * Row holder whose whole item view is the ad frame.
 */
package com.bravonex.cloudlib.template.adapter.viewholder;

import android.view.View;
import android.widget.FrameLayout;

/** A list row holding a native ad; the adapter adds the ad view into the frame. */
public class AdViewHolder extends BaseTemplateViewHolder {
    public FrameLayout container;

    public AdViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        // The item view itself must be a FrameLayout, or this cast throws ClassCastException.
        container = (FrameLayout) itemView;
    }
}
