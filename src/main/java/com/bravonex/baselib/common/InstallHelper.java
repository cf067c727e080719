/*
 * Opens store pages and links by starting VIEW intents. open reports false instead of throwing
 * when no app handles the link. install tries the market: scheme first and then the web page.
 * openUrl first tries to send a web store link to the market: scheme, and falls back to the link
 * itself.
 */
package com.bravonex.baselib.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravonex.baselib.network.NetworkUtils;

/** Opens the store page of this app, so the user can install its latest version. */
public class InstallHelper {
    private static final String MARKET = "market://details?id=";
    private static final String WEB = "https://play.google.com/store/apps/details?id=";

    public static boolean install() {
        Context context = TheApplication.getAppContext();
        String pkg = context.getPackageName();
        // The || stops early, so the web page is tried only when no app handles the market: link.
        return open(context, MARKET + pkg, true) || open(context, WEB + pkg, true);
    }

    public static boolean startInstall() {
        return install();
    }

    public static boolean openInstallPage() {
        return install();
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /** Opens url, a Play link in the Play Store app when it is there; the referrer is added as a query. */
    public static boolean openUrl(Activity activity, String url, String referrer, boolean newTask) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Context context = activity != null ? activity : TheApplication.getAppContext();
        // For example, a referrer "a b" added to a URL that already has "?id=com.x" gives
        // "?id=com.x&referrer=a%20b".
        String target = TextUtils.isEmpty(referrer) ? url
                : url + (url.contains("?") ? "&" : "?") + "referrer=" + Uri.encode(referrer);
        // With no Activity, the application context is used, and it needs a new task to start an
        // activity.
        boolean task = newTask || activity == null;
        if (target.startsWith(WEB) && open(context, MARKET + target.substring(WEB.length()), task)) {
            return true;
        }
        return open(context, target, task);
    }

    private static boolean open(Context context, String uri, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
