/*
 * One instance, created when the class loads and shared through getInstance, writes every event at
 * info level as its name, a space, then the Bundle's text form. reportMainData packs six startup
 * values under fixed keys and sends them through trackEvent, so a change to how trackEvent
 * delivers events also covers this event.
 */
package com.bravonex.baselib.util;

import android.os.Bundle;
import android.util.Log;

/**
 * Usage events for the app-analytics service. No analytics service is linked into this build, so
 * the events go to the log.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }

    public void reportMainData(String channel, int userType, int pipType, int proType, boolean scheduled,
                               boolean hasSplashAd) {
        Bundle params = new Bundle();
        params.putString("channel", channel);
        params.putInt("user_type", userType);
        params.putInt("pip_type", pipType);
        params.putInt("pro_type", proType);
        params.putBoolean("scheduled", scheduled);
        params.putBoolean("splash_ad", hasSplashAd);
        trackEvent("main_data", params);
    }
}
