/*
 * Toggles a wrapped panel's visibility; with a null panel both calls do nothing.
 */
package com.bravonex.app.release;

import android.view.View;
import android.view.ViewGroup;

/** The hint panel over the trim strip, shown while the clip is longer than the allowed length. */
public class TrimControlPanel {
    private final ViewGroup panel;

    public TrimControlPanel(ViewGroup panel) {
        this.panel = panel;
    }

    public void show() {
        if (panel != null) panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        if (panel != null) panel.setVisibility(View.GONE);
    }
}
