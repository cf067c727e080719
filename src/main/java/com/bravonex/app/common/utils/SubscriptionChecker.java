/*
 * Both checks defer to IabManager's premium pay info, and the context is only null-checked.
 * isAllowed also turns down a null or finishing activity, so nothing opens on a closing screen.
 */
package com.bravonex.app.common.utils;

import android.app.Activity;
import android.content.Context;

import com.bravonex.app.iab.IabManager;

/** Whether the subscription offer can be used: the store inventory is loaded or the user is premium. */
public final class SubscriptionChecker {
    private SubscriptionChecker() {
    }

    public static boolean isAvailable(Context context) {
        return context != null && IabManager.getInstance().getPremiumPayInfo().isPremiumAvailable();
    }

    public static boolean isAllowed(Activity activity) {
        return activity != null && !activity.isFinishing() && isAvailable(activity);
    }
}
