/*
 * Makes the same premium check as PremiumState; both delegate to IabUtils.isPremiumUser.
 */
package com.bravonex.baselib.pro;

import com.bravonex.app.iab.IabUtils;

public class ProUtils {
    public static boolean isProUser() {
        return IabUtils.isPremiumUser();
    }
}
