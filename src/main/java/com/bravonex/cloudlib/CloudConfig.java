/*
 * Calls from the cloud library back into the host app: Play services availability, the login, ban
 * and premium dialogs, a store query that returns its Inventory directly rather than through a
 * callback, and one flag about choosing video in single edit.
 */
package com.bravonex.cloudlib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.bravonex.app.iab.Inventory;

import java.util.List;

/** What the cloud library asks of the host app; the app sets it on CloudUrls.callback at start-up. */
public interface CloudConfig {
    boolean isGooglePlayServiceAvailable(Context context);

    void showLoginDialog(int dialogType);

    void cancelLoginDialog(int dialogType, int cancelEvent);

    void clickLoginDialog(int dialogType, int loginType);

    void showUserForbiddenDialog(Activity activity, boolean finishOnDismiss, DialogInterface.OnDismissListener listener);

    void showPremiumDialog(FragmentManager fragmentManager, String templateId);

    Inventory querySkuDetailSync(Activity activity, List<String> allPids, List<String> filters);

    boolean isChooseVideoOnSingleEdit();
}
