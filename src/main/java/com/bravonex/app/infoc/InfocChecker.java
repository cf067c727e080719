package com.bravonex.app.infoc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Checks that reports can go out (an active network) and gives the device id they carry.
 */
public class InfocChecker {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isInfocEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean check(Context context) {
        return isNetworkAvailable(context);
    }

    public static String getDeviceId(Context context) {
        if (context == null) return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
