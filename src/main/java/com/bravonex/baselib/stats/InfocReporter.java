/*
 * Sends an event to ReportManager after refreshing the shared common values and splitting the
 * attribute string into ContentValues. The immediately flag picks reportNow or reportDelayed.
 * These differ only in the last argument to ReportManager.report: false for immediate, true for
 * delayed.
 */
package com.bravonex.baselib.stats;

import android.content.ContentValues;
import android.text.TextUtils;

import com.base.infoc.ReportManager;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.release.GdprCheckUtils;

public class InfocReporter {
    public static void report(String eventId, String attrs, boolean immediately) {
        if (immediately) {
            reportNow(eventId, attrs);
        } else {
            reportDelayed(eventId, attrs);
        }
    }

    static void reportNow(String eventId, String attrs) {
        addCommonValues();
        ReportManager.report(eventId, buildValues(eventId, attrs), false);
    }

    static void reportDelayed(String eventId, String attrs) {
        addCommonValues();
        ReportManager.report(eventId, buildValues(eventId, attrs), true);
    }

    private static void addCommonValues() {
        ContentValues values = new ContentValues();
        // Whole seconds, so 12,345 ms becomes "12".
        values.put("uptime", Long.toString(System.currentTimeMillis() / 1000));
        values.put("gpchannel", AppVersion.getGpChannel());
        values.put("open_dt", UserBehaviorInfocManager.INSTANCE.getEnterAppCount());
        values.put("premium", AppPreferences.getInstance().getBecamePremiumState());
        values.put("video_dt", UserBehaviorInfocManager.INSTANCE.getProcessVideoCount());
        // The gaid is added only when consent is required, and an empty id is sent as "none".
        if (GdprCheckUtils.isConsentRequired()) {
            values.put("gaid", !TextUtils.isEmpty(TheApplication.getInstance().getGaid()) ? TheApplication.getInstance().getGaid() : "none");
        }
        ReportManager.setCommonValues(TheApplication.getAppContext(), values, false);
    }

    /**
     * Splits on '&', then on the first '='. "a=1" gives key a and value 1, while "a=" and "a" both
     * give value "". "=x" has '=' at index 0, so it is kept whole as the key with value "".
     * "k=a=b" keeps "a=b" as the value, and an empty string yields one empty key.
     */
    private static ContentValues buildValues(String eventId, String attrs) {
        ContentValues values = new ContentValues();
        for (String attr : attrs.split("&")) {
            int index = attr.indexOf("=");
            String key = (index > 0) ? attr.substring(0, index) : attr;
            String value = (index > 0 && attr.length() > index + 1) ? attr.substring(index + 1) : "";
            values.put(key, value);
        }
        return values;
    }
}
