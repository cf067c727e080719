/*
 * Answers the premium question by asking IabUtils.
 */
package com.bravonex.baselib.config;

import com.bravonex.app.iab.IabUtils;

public class UserConfig {
    public static boolean isPremiumUser() {
        return IabUtils.isPremiumUser();
    }
}
