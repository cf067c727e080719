/*
 * Three separate device helpers: a country code read from the telephony service, dp-to-pixel
 * conversion, and a lookup from pid to process name in the activity manager's list of running
 * processes. getMcc and getProcessName answer null or "" when a system service or its data is
 * missing, instead of throwing.
 */
package com.bravonex.baselib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.List;

public class MccUtils {

    /** The mobile country code of the SIM operator, or null when there is none. */
    public static String getMcc(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // An empty SIM operator, or one shorter than three characters, falls back to the network
        // operator.
        if (TextUtils.isEmpty(operator) || operator.length() < 3) {
            operator = tm == null ? null : tm.getNetworkOperator();
        }
        // The first three characters are the country code, so an operator value "12345" gives
        // "123"; a short second answer gives null.
        return TextUtils.isEmpty(operator) || operator.length() < 3 ? null : operator.substring(0, 3);
    }

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density and the cast truncates, so 10 dp at
        // density 2.75 is 27.5 and comes back as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The name of the process with the pid, or "" when it is not found. */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Also returned when the service or its process list is unavailable.
        return "";
    }
}
