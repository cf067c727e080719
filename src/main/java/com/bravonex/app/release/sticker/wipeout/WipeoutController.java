/*
 * Wraps one eraser view so the editor can read its current parent when moving it between
 * containers and can replace its layout params; it keeps no other state.
 */
package com.bravonex.app.release.sticker.wipeout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/** Holds the sticker eraser view so the editor can move it into its canvas and size it. */
public class WipeoutController {
    private final View wipeoutView;

    public WipeoutController(View wipeoutView) {
        this.wipeoutView = wipeoutView;
    }

    public View getWipeoutView() {
        return wipeoutView;
    }

    public ViewParent getViewParent() {
        return wipeoutView.getParent();
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        wipeoutView.setLayoutParams(params);
    }
}
