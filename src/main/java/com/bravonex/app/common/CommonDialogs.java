/*
 * Builds a non-cancelable alert with one button. Id 801 picks the video error text, and any other
 * id picks the generic error text.
 */
package com.bravonex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravonex.app.R;

/** Plain alert dialogs shown by id; 801 is the video editor's "this video cannot be edited or saved" error. */
public class CommonDialogs {
    public static final int VIDEO_EDIT_ERROR = 801;

    public static AlertDialog show(Activity activity, int id, DialogInterface.OnClickListener listener) {
        // Returns null instead of a dialog for a missing or finishing activity, so callers must
        // check. With a null listener, OK only dismisses.
        if (activity == null || activity.isFinishing()) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(id == VIDEO_EDIT_ERROR ? R.string.video_edit_error : R.string.common_dialog_error)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
