/*
 * Builds the mail intent that opens the feedback message and defines the value type for one menu
 * entry. buildFeedbackIntent reads the app name and the support address from string resources
 * through the application context, so callers need no context of their own. MenuItem2 only carries
 * five values that are fixed at construction.
 */
package com.bravonex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;

/**
 * The home screen's menu: its entries and the feedback mail they open.
 */
public class HomeMenuPopup {

    /** A mail to the support address, with the app and device the feedback comes from. */
    public static Intent buildFeedbackIntent(boolean fromMember) {
        String app = TheApplication.getAppContext().getString(R.string.app_name);
        // A premium user's subject gets an extra word, e.g. "<app name> premium feedback" instead
        // of "<app name> feedback".
        String subject = app + (fromMember ? " premium feedback" : " feedback");
        // The body starts with two blank lines, leaving room above the "---" separator for the
        // user's text. Below it go the version code, the maker and model, and the Android release.
        String body = "\n\n---\nApp version: " + DialogUtils.getVersionCode()
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE;
        // ACTION_SENDTO with a mailto: URI is answered only by mail apps. The subject and the body
        // go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + TheApplication.getAppContext().getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /** One menu entry. */
    public static class MenuItem2 {
        private final int itemId;
        private final int titleRes;
        private final int iconRes;
        private final boolean enabled;
        private final boolean premiumOnly;

        /**
         * There are no setters, so an entry never changes after it is built.
         */
        public MenuItem2(int itemId, int titleRes, int iconRes, boolean enabled, boolean premiumOnly) {
            this.itemId = itemId;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.enabled = enabled;
            this.premiumOnly = premiumOnly;
        }

        public int getItemId() {
            return itemId;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isPremiumOnly() {
            return premiumOnly;
        }
    }
}
