/* Stand-in for the TopOn (AnyThink) SDK, which no registry serves: holds only the members the app calls; it loads no ad and reports no fill through the listener. */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.NoFill;
import java.util.Map;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private Map<String, Object> localExtra;

    public ATInterstitial(Context context, String placementId) { this.placementId = placementId; }

    public void setAdListener(ATInterstitialListener listener) { this.listener = listener; }

    public void setLocalExtra(Map<String, Object> localExtra) { this.localExtra = localExtra; }

    public void load() {
        ATInterstitialListener l = listener;
        if (l != null) NoFill.post(l::onInterstitialAdLoadFail);
    }

    /**
     * Always false, and show is empty; the SDK reports true once an ad has loaded and then shows
     * it.
     */
    public boolean isAdReady() { return false; }

    public void show(Activity activity) {
    }
}
