/*
 * Shows blocking error alerts and logs background failures to the crash log. showAlert is the one
 * alert path: show, showError and reportError forward to it unchanged. report plays the same role
 * for reportException and reportFailure.
 */
package com.bravonex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import com.bravonex.app.R;
import com.bravonex.baselib.util.CrashlyticsUtils;

/** Error alerts of the editor screens and the crash report of failed background work. */
public final class AlertHelper {
    private AlertHelper() {
    }

    /**
     * Shows an error alert carrying the error code (when not empty). With finish set, closing the
     * alert also closes the activity.
     */
    public static void showAlert(String code, final Activity activity, final boolean finish) {
        // A null or finishing activity gets no alert, so nothing is shown on a window that is
        // going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String message = activity.getString(R.string.editor_error_message);
        // For example, code "E12" gives the message followed by " (E12)". A null or empty code
        // leaves the message bare.
        if (code != null && !code.isEmpty()) {
            message = message + " (" + code + ")";
        }
        // The alert is not cancelable, so OK is the only way out. The activity finishes only
        // through that button, and only when finish is set.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (finish) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void show(String code, Activity activity, boolean finish) {
        showAlert(code, activity, finish);
    }

    public static void showError(String code, Activity activity, boolean finish) {
        showAlert(code, activity, finish);
    }

    public static void reportError(String code, Activity activity, boolean finish) {
        showAlert(code, activity, finish);
    }

    /** Records a failure of background work; where names the screen and step, e.g. "GridActivity/2". */
    public static void report(Activity activity, Handler handler, Throwable t, String where) {
        // The failure becomes the cause of a new Throwable whose message names the step and the
        // screen. For example, where "GridActivity/2" from a GridActivity gives "GridActivity/2 in
        // GridActivity". With a null activity the message is where alone, and the user sees
        // nothing.
        CrashlyticsUtils.logException(new Throwable(where + (activity != null ? " in " + activity.getClass().getSimpleName() : ""), t));
    }

    public static void reportException(Activity activity, Handler handler, Throwable t, String where) {
        report(activity, handler, t, where);
    }

    public static void reportFailure(Activity activity, Handler handler, Throwable t, String where) {
        report(activity, handler, t, where);
    }
}
