/*
 * Shows one fixed, non-cancelable audio-failure alert whose OK button runs the caller's listener.
 */
package com.bravonex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravonex.app.R;

/** Alerts of the video tools. */
public class DialogHelper {

    /** Tells that the clip's audio could not be encoded; id names the dialog for the caller (800 from the trim screen). */
    public static AlertDialog showAudioFailedDialog(Activity activity, int id, DialogInterface.OnClickListener listener) {
        // A null or finishing activity yields null and no dialog. Otherwise the shown dialog is
        // returned, so the caller can keep it or dismiss it.
        if (activity == null || activity.isFinishing()) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.video_audio_failed)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
