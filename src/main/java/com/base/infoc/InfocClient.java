/*
 * Shared view of report state: whether session fields are on, plus copies of the common values
 * that ReportManager keeps.
 */
package com.base.infoc;

import android.content.ContentValues;

/**
 * Common report state for the packet encoder: the common values that go with every event and
 * which generated common fields are filled in.
 */
public class InfocClient {
    private static final InfocClient INSTANCE = new InfocClient();
    /**
     * Static and volatile, so a flag set on one thread is seen by reads on others. It starts false
     * until onCommonFieldsLoaded is called.
     */
    private static volatile boolean sessionFields;

    public static InfocClient getInstance() {
        return INSTANCE;
    }

    /** The session fields (_sessionid, _uptime) come with a loaded common-field format. */
    public void onCommonFieldsLoaded() {
        sessionFields = true;
    }

    public static boolean isSessionFieldsEnabled() {
        return sessionFields;
    }

    /** The report time goes out when the common values carry one. */
    public static boolean isUptimeEnabled() {
        // Checks a fresh copy of the common values for the "uptime" key.
        return ReportManager.getCommonValues().containsKey("uptime");
    }

    public ContentValues getCommonValues() {
        return ReportManager.getCommonValues();
    }
}
