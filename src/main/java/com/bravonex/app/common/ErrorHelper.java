/*
 * Maps each failure kind to its message string and sends all four through show. show adds the
 * worker's detail on a new line.
 */
package com.bravonex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.bravonex.app.R;

/** Alerts of a failed save or load: the message of the failure, with the detail (a path or reason) the worker sent. */
public final class ErrorHelper {
    private ErrorHelper() {
    }

    /** The save failed (the render ran out of memory or threw). */
    public static void showErrorMessage(Activity activity, String detail) {
        show(activity, R.string.bg_save_failed, detail);
    }

    /** The render finished but its file could not be written. */
    public static void showNoticeMessage(Activity activity, String detail) {
        show(activity, R.string.bg_save_write_failed, detail);
    }

    /** Not enough free storage to save. */
    public static void showDefaultError(Activity activity) {
        show(activity, R.string.bg_save_no_space, null);
    }

    public static void showWarningMessage(Activity activity, String detail) {
        show(activity, R.string.editor_error_message, detail);
    }

    private static void show(Activity activity, int messageId, String detail) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String message = activity.getString(messageId);
        // A null or empty detail leaves the bare message. Otherwise a detail such as "disk full"
        // becomes a second line under it.
        if (!TextUtils.isEmpty(detail)) {
            message = message + "\n" + detail;
        }
        // This alert stays cancelable, unlike those of AlertHelper and CommonDialogs, so back also
        // closes it. OK only dismisses.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }
}
