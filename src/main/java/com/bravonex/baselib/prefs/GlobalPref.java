/*
 * Reads and writes typed settings as text through the app's config content provider. Each getter
 * appends the key to the provider's content URI, fetches the stored text and parses it. The getter
 * falls back to the caller's default when the text is null, empty or cannot be parsed. Each setter
 * turns its value into text and inserts a key/value row. Before any call, a provider client is
 * acquired once per process and kept in static fields, guarded by one lock.
 */
package com.bravonex.baselib.prefs;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.provider.ConfigProvider;
import com.bravonex.baselib.util.AppLog;

public class GlobalPref {

    /**
     * Comes from the application context at construction, so TheApplication must already have its
     * application when getInstance is first called.
     */
    private final ContentResolver resolver;

    private static final Object providerLock = new Object();
    /**
     * Stays held once acquired; providerChecked limits acquireProvider to a single attempt per
     * process.
     */
    private static ContentProviderClient providerClient = null;
    private static boolean providerChecked = false;

    protected GlobalPref() {
        resolver = getResolver();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, with the JVM's
     * class-initialisation locking making that creation thread-safe.
     */
    private static class Holder {
        public static final GlobalPref instance = new GlobalPref();
    }

    public static GlobalPref getInstance() {
        return Holder.instance;
    }

    private static void acquireProvider(Uri uri) {
        synchronized (providerLock) {
            if (!providerChecked) {
                // The flag is set before the attempt, so a failed or thrown acquisition is never
                // retried.
                providerChecked = true;
            } else {
                return;
            }
            // the provider client is acquired only once
            try {
                providerClient = getResolver().acquireContentProviderClient(uri);
            } catch (IncompatibleClassChangeError e) {
            }
        }
    }

    private static ContentResolver getResolver() {
        return TheApplication.getApplication().getContentResolver();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        // Any text other than "true" (ignoring case) reads as false, so "1" or "yes" give false
        // rather than defaultValue.
        return Boolean.parseBoolean(value);
    }

    public String getString(String key, String defaultValue) {
        final String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    public int getInt(String key, int defaultValue) {
        final String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        // The catch also covers NoSuchMethodError, so text such as "12a" or a number beyond int
        // range returns defaultValue instead of throwing.
        try {
            return Integer.parseInt(value);
        } catch (Exception | NoSuchMethodError ignored) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        final String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        final String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        updateValue(key, value);
    }

    public void putInt(String key, int value) {
        // String concatenation stores the decimal text, e.g. 42 becomes "42", which getInt parses
        // back.
        updateValue(key, "" + value);
    }

    public void putLong(String key, long value) {
        updateValue(key, "" + value);
    }

    /**
     * Text such as "1.5E10" round-trips through Double.parseDouble in getDouble.
     */
    public void putDouble(String key, double value) {
        updateValue(key, "" + value);
    }

    public void putBoolean(String key, boolean value) {
        updateValue(key, "" + value);
    }

    /**
     * The value comes back as the result of getType on the key-appended URI rather than from a
     * cursor query; a null from the provider or any exception gives null, which each getter maps
     * to its default.
     */
    private String queryValue(String key) {
        String result = null;
        try {
            final Uri uri = Uri.withAppendedPath(ConfigProvider.getContentUri(), key);
            acquireProvider(uri);
            result = resolver.getType(uri);
        } catch (Exception e) {
            AppLog.error("[GlobalPref] queryProvider: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Each write is a single insert with config_key and config_value columns; exceptions are
     * logged and dropped, so callers get no signal that a write failed.
     */
    private void updateValue(String key, String value) {
        final ContentValues cv = new ContentValues();
        cv.put("config_key", key);
        cv.put("config_value", value);
        try {
            acquireProvider(ConfigProvider.getContentUri());
            resolver.insert(ConfigProvider.getContentUri(), cv);
        } catch (Exception e) {
            AppLog.error("[GlobalPref] updateValue: " + e.getMessage(), e);
        }
    }
}
