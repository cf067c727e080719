/*
 * Static helpers that read device and locale values and build URL query strings.
 */
package com.base.cube.net;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.Map;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        // A null context, a null ID or any failure gives an empty string.
        if (context == null) return "";
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    private static Locale locale(Context context) {
        if (context == null) return Locale.getDefault();
        // Uses the first locale of the resource configuration, which is the user's top language
        // choice; without a context it uses the default locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getLanguageSetting(Context context) {
        return locale(context).getLanguage();
    }

    public static String getCountrySetting(Context context) {
        return locale(context).getCountry();
    }

    public static String getOsVersion(Context context) {
        // The context is not used; the release comes from Build.
        return Build.VERSION.RELEASE;
    }

    public static String getApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String toQueryString(ContentValues values) {
        StringBuilder sb = new StringBuilder();
        // Pairs come out in the order valueSet gives, not the order they were put in.
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(Uri.encode(e.getKey())).append('=')
                    .append(Uri.encode(e.getValue() == null ? "" : String.valueOf(e.getValue())));
        }
        return sb.toString();
    }
}
