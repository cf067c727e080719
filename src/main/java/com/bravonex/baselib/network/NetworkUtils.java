/*
 * Answers whether the device has a connected network and shows the no-network message as a toast
 * or a dialog. Every connectivity check and alias ends in isNetworkConnected. Every message goes
 * through canShow first, so a null context or a finishing activity shows nothing.
 */
package com.bravonex.baselib.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.bravonex.baselib.R;
import com.bravonex.baselib.common.TheApplication;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        // The application context is used so the service lookup does not hold on to an activity.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as disconnected, the same as a
        // network that exists but is not connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected(TheApplication.getAppContext());
    }

    public static boolean isAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static void disableKeepAlive() {
        // This is a process-wide system property that HttpURLConnection reads, so it affects
        // connections made after it is set, not only this library's.
        System.setProperty("http.keepAlive", "false");
    }

    public static void showNetworkError(Context context) {
        if (canShow(context)) {
            Toast.makeText(context, R.string.baselib_network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showUnavailable(Context context) {
        showNetworkError(context);
    }

    public static void showNoNetworkDialog(Context context) {
        // A null listener still gives an OK button, which only dismisses the dialog.
        showNetworkDialogWithClick(context, null);
    }

    public static void showNetworkDialogWithClick(Context context, DialogInterface.OnClickListener onOk) {
        if (!canShow(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.baselib_network_title)
                .setMessage(R.string.baselib_network_unavailable)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showNetworkDialog(Context context, DialogInterface.OnClickListener onSettings,
                                         DialogInterface.OnClickListener onCancel) {
        if (!canShow(context)) {
            return;
        }
        // Settings and Cancel each run their listener and then dismiss the dialog; a null listener
        // only dismisses.
        new AlertDialog.Builder(context)
                .setTitle(R.string.baselib_network_title)
                .setMessage(R.string.baselib_network_unavailable)
                .setPositiveButton(R.string.baselib_network_settings, onSettings)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    public static void showNetworkDialogWithCallbacks(Context context, DialogInterface.OnClickListener onSettings,
                                                      DialogInterface.OnClickListener onCancel) {
        showNetworkDialog(context, onSettings, onCancel);
    }

    private static boolean canShow(Context context) {
        if (context == null) {
            return false;
        }
        // A context that is not an activity always passes. An activity passes only while it is not
        // finishing, since a dialog on a finishing one has no window to attach to.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }
}
