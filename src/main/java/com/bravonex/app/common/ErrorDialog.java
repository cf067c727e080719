/*
 * Keeps the context it was built with and shows one load-error alert on demand. The alert can't be
 * cancelled, and its OK finishes the context when that context is an Activity.
 */
package com.bravonex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.bravonex.app.R;

/** Shown when a screen could not load its layout; closing it closes the screen. */
public class ErrorDialog {
    private final Context context;

    public ErrorDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // Only an Activity can be checked for finishing. Any other context still shows the alert,
        // and OK then just dismisses it.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.editor_load_error)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .show();
    }
}
