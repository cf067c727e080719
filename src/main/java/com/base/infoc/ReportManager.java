package com.base.infoc;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects usage events with the common values that go with each of them, until they are sent.
 */
public class ReportManager {
    private static final ContentValues commonValues = new ContentValues();
    private static final List<ContentValues> pending = new ArrayList<>();

    public static synchronized void setCommonValues(Context context, ContentValues values, boolean replace) {
        if (replace) {
            commonValues.clear();
        }
        commonValues.putAll(values);
    }

    public static synchronized void report(String eventId, ContentValues values, boolean delayed) {
        ContentValues event = new ContentValues(commonValues);
        event.putAll(values);
        event.put("event", eventId);
        pending.add(event);
    }
}
