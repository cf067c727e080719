/*
 * Decides GDPR consent from the locale country and stored flags, and derives device keys from
 * ANDROID_ID. Consent and login acceptance are booleans kept in GlobalPref. All the key helpers
 * read the id through getDeviceId, except getKeyNibble, which reads it through the given context.
 */
package com.bravonex.baselib.release;

import com.bravonex.baselib.prefs.GlobalPref;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * GDPR: users in the EEA must accept before data is collected.
 */
public class GdprCheckUtils {
    private static final String KEY_GDPR_ACCEPTED = "gdpr_accepted";
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    /** True for a user whose locale country is in the EEA (or the UK). */
    private static boolean isInEea() {
        // Uppercasing with Locale.US avoids locale-specific case rules. An empty country is not in
        // the set, so it counts as outside.
        return EEA_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
    }

    /**
     * True once GDPR is passed (its callers send the advertising id and personalized ads then; GdprChecker.isGdprPassed):
     * outside the EEA, or after the user accepted.
     */
    public static boolean isConsentRequired() {
        return isDataCollectionAllowed();
    }

    public static boolean isDataCollectionAllowed() {
        // Outside the set no stored flag is needed; inside, the answer stays false until
        // setGdprAccepted(true) is called.
        return !isInEea() || GlobalPref.getInstance().getBoolean(KEY_GDPR_ACCEPTED, false);
    }

    public static void setGdprAccepted(boolean accepted) {
        GlobalPref.getInstance().putBoolean(KEY_GDPR_ACCEPTED, accepted);
    }

    /** The last hex digit of the device id (0-15), the device's fixed bucket for staged rollouts; -1 when unknown. */
    public static int getKeyNibble(android.content.Context context) {
        if (context == null) {
            return -1;
        }
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            return -1;
        }
        // Character.digit gives -1 for a last character that is not hex, and an id ending in 'c'
        // gives 12.
        return Character.digit(id.charAt(id.length() - 1), 16);
    }

    /** The device's id (Settings.Secure.ANDROID_ID); empty when unknown. */
    public static String getDeviceId() {
        String id = android.provider.Settings.Secure.getString(
                com.bravonex.baselib.common.TheApplication.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Returns empty rather than null, so callers need no null check.
        return id == null ? "" : id;
    }

    public static String getDeviceKey() {
        return getDeviceId();
    }

    /** The device key left-padded with '0' to 32 characters, the length of a uuid without dashes. */
    public static String getPaddedDeviceKey(android.content.Context context) {
        StringBuilder key = new StringBuilder(getDeviceKey());
        // Prepends zeros until the key is 32 characters: a 16-character id gets 16 zeros, and an
        // id of 32 or more characters is unchanged.
        while (key.length() < 32) {
            key.insert(0, '0');
        }
        return key.toString();
    }

    public static String getAndroidID() {
        return getDeviceId();
    }

    /** The last character of the device id, the bucket that requests carry as tail_id; empty when unknown. */
    public static String getKeySuffix() {
        String id = getDeviceId();
        // For an id ending in 'c' the suffix is "c".
        return id.isEmpty() ? "" : id.substring(id.length() - 1);
    }

    /** True where the full terms dialog is required (the EEA); elsewhere the footer one is shown. */
    public static boolean isRestricted(android.content.Context context) {
        // Uses the same locale test as consent, with no stored flag, so the locale alone decides.
        return isInEea();
    }

    public static boolean isLoginAccepted() {
        // Kept under its own key, apart from the data-collection consent.
        return GlobalPref.getInstance().getBoolean("gdpr_login_accepted", false);
    }

    public static void setLoginAccepted(boolean accepted) {
        GlobalPref.getInstance().putBoolean("gdpr_login_accepted", accepted);
    }
}
