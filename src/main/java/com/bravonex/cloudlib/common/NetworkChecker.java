/*
 * Reports whether the device has an active network that is connected. It uses the application
 * context, so callers need no context of their own.
 */
package com.bravonex.cloudlib.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravonex.baselib.common.TheApplication;

public class NetworkChecker {
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) TheApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
