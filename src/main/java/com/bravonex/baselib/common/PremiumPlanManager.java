/*
 * Sends the user to the store's subscription page for this app's package.
 */
package com.bravonex.baselib.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PremiumPlanManager {
    /** Opens the store's subscription management page for this app. */
    public static void openManagePage(Context context) {
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.getPackageName());
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no app can view the link, the same page opens in the in-app web view with no
            // title.
            SimpleWebViewActivity.start(context, uri.toString(), "");
        }
    }
}
