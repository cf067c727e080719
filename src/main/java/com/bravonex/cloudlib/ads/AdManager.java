/*
 * Decides whether ads may show by layering checks: the remote ad switch, then premium status, then
 * paid purchases. Separately, it reports whether the user is still inside the new-user window,
 * taken from remote config and the install time.
 */
package com.bravonex.cloudlib.ads;

import android.content.Context;

import com.bravonex.ad.config.AdConfig;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;

/**
 * Whether ads may show: never to premium users or when ads are switched off, and not during the
 * first hours after install.
 */
public class AdManager {
    private static final long HOUR_MS = 60L * 60 * 1000;

    public static boolean isAdDisabled() {
        return AdConfig.isAdDisabled();
    }

    public static boolean shouldHideAds() {
        return isAdDisabled() || IabUtils.isPremiumUser();
    }

    public static boolean isAdRemoved() {
        IabManager.PremiumPayInfo info = IabManager.getInstance().getPremiumPayInfo();
        // This is the widest check, covering config, premium or a payment; isAdsFree returns
        // exactly this.
        return shouldHideAds() || info.isPaid();
    }

    public static boolean isAdsFree() {
        return isAdRemoved();
    }

    public static boolean isResourceUnlocked() {
        return IabManager.getInstance().getPremiumPayInfo().isPremiumUnlocked();
    }

    /** True within the new-user period ("new_user_avoid_hours" after install, 24 by default). */
    public static boolean isNewUserAvoid() {
        int hours = AdConfig.getConfigInt("ad_switch", "new_user_avoid_hours", 24);
        try {
            Context ctx = TheApplication.getAppContext();
            long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
            // With the default of 24 hours the window is 86,400,000 ms. hours times HOUR_MS is
            // computed as a long, so large configured values do not overflow.
            return installed > 0 && System.currentTimeMillis() - installed < hours * HOUR_MS;
        } catch (Exception e) {
            // If the install time cannot be read, the user is not treated as new.
            return false;
        }
    }
}
