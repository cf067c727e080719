/*
 * Answers the cloud library's callbacks with the app's own pieces: a package lookup for Play
 * services, log lines for login dialog events, an alert for a forbidden account, the app's premium
 * dialog, a one-off billing query, and the single-edit video flag from ImageContainer. No method
 * keeps state between calls.
 */
package com.bravonex.app.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.bravonex.app.R;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.factory.BillingHelperFactory;
import com.bravonex.app.iab.helper.BillingHelper;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.PremiumDialogManager;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.cloudlib.CloudConfig;

import java.util.List;

/** The app's answers to the cloud library; set on CloudUrls.callback at start-up. */
public class AppCloudConfig implements CloudConfig {
    @Override
    public boolean isGooglePlayServiceAvailable(Context context) {
        try {
            // The presence of the com.google.android.gms package counts as available; a missing
            // package throws NameNotFoundException and gives false. Neither its version nor its
            // enabled state is checked.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void showLoginDialog(int dialogType) {
        AppLog.verbose("login dialog shown, type " + dialogType);
    }

    @Override
    public void cancelLoginDialog(int dialogType, int cancelEvent) {
        AppLog.verbose("login dialog cancelled, type " + dialogType + " event " + cancelEvent);
    }

    @Override
    public void clickLoginDialog(int dialogType, int loginType) {
        AppLog.verbose("login dialog clicked, type " + dialogType + " login " + loginType);
    }

    @Override
    public void showUserForbiddenDialog(final Activity activity, final boolean finishOnDismiss, final DialogInterface.OnDismissListener listener) {
        // A null or finishing activity gets no dialog, and then neither the listener nor finish
        // runs.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sns_error_account)
                .setPositiveButton(R.string.cloud_yes, null)
                .setOnDismissListener(dialog -> {
                    if (listener != null) listener.onDismiss(dialog);
                    if (finishOnDismiss) activity.finish();
                })
                .show();
    }

    @Override
    public void showPremiumDialog(FragmentManager fragmentManager, String templateId) {
        PremiumDialogManager.INSTANCE.showPremiumDialog((byte) 11, (byte) 1, templateId, null, true, fragmentManager);
    }

    @Override
    public Inventory querySkuDetailSync(Activity activity, List<String> allPids, List<String> filters) {
        BillingHelper helper = new BillingHelperFactory().create();
        try {
            // The setup callback ignores its result, and the query runs right after startSetup
            // returns. An exception from either call gives null.
            helper.startSetup(result -> { });
            return helper.queryInventory(true, allPids, filters);
        } catch (Exception e) {
            return null;
        } finally {
            // finally disposes of the helper on every path, including the null return.
            helper.dispose();
        }
    }

    @Override
    public boolean isChooseVideoOnSingleEdit() {
        return ImageContainer.getInstance().isChooseVideoOnSingleEdit();
    }
}
