/*
 * Shows an alert for one billing result code and ignores every other code, so callers can pass any
 * code. The class extends Exception but keeps no state, and all its work happens in the static
 * method.
 */
package com.bravonex.app.iab.cache;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.baselib.R;

public class BillingErrorDialog extends Exception {
    public BillingErrorDialog() {
    }

    public static void showError(Activity activity, int iabResult) {
        // Only code 4097 produces a dialog. A null or finishing activity is skipped because a
        // dialog cannot be shown on it.
        if (iabResult == 4097 && activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle((CharSequence)null);
            builder.setMessage(R.string.subscription_error_message);
            builder.setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
}
