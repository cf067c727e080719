/*
 * Computes the whole hours left on a time-limited purchase for a logged-in user; anything outside
 * 1 to 23 hours counts as expired.
 */
package com.bravonex.app.points.util;

import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.baselib.common.TheApplication;

public class CountdownUtils {
    /**
     * @return remaining whole hours from 1 to 23, otherwise -1.
     */
    public static int getRemainingHours(long purchaseTime, long retainSeconds) {
        if (!SnsUtils.isLoggedIn(TheApplication.getAppContext())) {
            return -1;
        }

        long now = System.currentTimeMillis();
        // purchaseTime is in milliseconds, retainSeconds in seconds; a 86400-second retention
        // bought 3600 s ago leaves 82,800,000 ms, which divides to 23.
        long consumeSec = (now - purchaseTime) / 1000;
        long remainMSec =  (retainSeconds - consumeSec) * 1000;

        // A future purchase time, less than one hour left or 24 hours or more left all give -1;
        // hours truncate, so 5.9 gives 5.
        if (remainMSec >= 0 && consumeSec >= 0) {
            if (remainMSec >= 1000 * 60 * 60 && remainMSec < 1000 * 60 * 60 * 2) {
                return 1;
            } else if (remainMSec >= 1000 * 60 * 60 * 2 && remainMSec < 1000 * 60 * 60 * 24) {
                return (int) (remainMSec / (1000 * 60 * 60));
            }
        }
        return -1;
    }

    public static boolean isExpired() {
        long sns_uid = SnsUtils.getUid();
        // A uid of 0 counts as expired without reading preferences.
        if (sns_uid == 0) {
            return true;
        }
        int hours = getRemainingHours(
                AppPreferences.getInstance().getVideoGridTimeExtendedPurchasedTime(sns_uid),
                AppPreferences.getInstance().getVideoGridTimeExtendedRemainSecond(sns_uid));
        return hours == -1;
    }

}
