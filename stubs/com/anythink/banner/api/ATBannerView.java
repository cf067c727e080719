/* Stand-in for the TopOn (AnyThink) SDK, which no registry serves: holds only the members the app calls; it loads no ad and reports no fill through the listener. */
package com.anythink.banner.api;

import android.content.Context;
import android.widget.FrameLayout;
import com.anythink.core.api.NoFill;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;

    public ATBannerView(Context context) { super(context); }

    public void setPlacementId(String placementId) { this.placementId = placementId; }

    public void setBannerAdListener(ATBannerListener listener) { this.listener = listener; }

    /**
     * Requests nothing for the placement, unlike the SDK; only onBannerFailed follows, posted
     * later.
     */
    public void loadAd() {
        ATBannerListener l = listener;
        if (l != null) NoFill.post(l::onBannerFailed);
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
