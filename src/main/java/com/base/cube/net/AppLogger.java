/*
 * Debug log under the tag "CloudConfig", written only while AppEnvironment reports debugging on; a
 * null message is logged as "null".
 */
package com.base.cube.net;

import android.util.Log;

import com.base.cube.env.AppEnvironment;

public class AppLogger {
    public static void log(String msg) {
        if (AppEnvironment.isDebugEnabled()) {
            Log.d("CloudConfig", String.valueOf(msg));
        }
    }
}
