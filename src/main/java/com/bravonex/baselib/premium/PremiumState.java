/*
 * Reports the premium purchase status by asking IabUtils.isPremiumUser.
 */
package com.bravonex.baselib.premium;

import com.bravonex.app.iab.IabUtils;

public class PremiumState {
    public static boolean isPremium() {
        return IabUtils.isPremiumUser();
    }
}
