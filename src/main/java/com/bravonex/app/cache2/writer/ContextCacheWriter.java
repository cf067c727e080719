/*
 * Saves the current AppConfig.mode, the given event code and the current time into the
 * cache_context preferences. Each save replaces the previous values, and apply writes them in the
 * background.
 */
package com.bravonex.app.cache2.writer;

import android.content.Context;

import com.bravonex.app.common.AppConfig;

/** Records which editing mode the cached sections belong to and the event that saved them. */
public class ContextCacheWriter {
    public static final String PREFS = "cache_context";

    public void save(Context context, int eventCode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("mode", AppConfig.mode)
                .putInt("event", eventCode)
                .putLong("time", System.currentTimeMillis())
                .apply();
    }
}
