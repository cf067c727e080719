/* Stand-in for the TopOn (AnyThink) SDK, which no registry serves: holds only the members the app calls; it loads no ad and reports no fill through the listener. */
package com.anythink.banner.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATBannerListener {
    void onBannerLoaded();
    void onBannerFailed(AdError error);
    void onBannerClicked(ATAdInfo info);
    void onBannerShow(ATAdInfo info);
    void onBannerClose(ATAdInfo info);
    void onBannerAutoRefreshed(ATAdInfo info);
    void onBannerAutoRefreshFail(AdError error);
}
