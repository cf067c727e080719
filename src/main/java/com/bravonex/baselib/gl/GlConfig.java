/*
 * Answers whether the device is low on RAM through ActivityManager, asked afresh on each call
 * through one shared instance.
 */
package com.bravonex.baselib.gl;

import android.app.ActivityManager;
import android.content.Context;

import com.bravonex.baselib.common.TheApplication;

/** What the device's graphics can afford: heavy GL effects are restricted on low-RAM devices. */
public class GlConfig {
    private static final GlConfig INSTANCE = new GlConfig();

    public static GlConfig getInstance() {
        return INSTANCE;
    }

    public boolean isRestricted() {
        ActivityManager am = (ActivityManager) TheApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager also counts as restricted.
        return am == null || am.isLowRamDevice();
    }
}
