/*
 * Type, title and icon are fixed at construction; the mark flag and the view references stay
 * public so they can be set and updated afterwards.
 */
package com.bravonex.app.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.videolib.model.MvType;

/** One entry of the transition list and the views it is shown in. */
public class TransitionItem {
    public final MvType type;
    public final int titleResId;
    public final int iconResId;
    public boolean isMarked;
    public View itemView;
    public TextView titleView;
    public ImageView markView;

    public TransitionItem(MvType type, int titleResId, int iconResId, boolean isMarked) {
        this.type = type;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.isMarked = isMarked;
    }
}
