/*
 * Stores string settings in a private SharedPreferences file and serves them through a
 * ContentProvider, so other processes read and write one store. Reads come back through getType
 * and writes go through insert. query, delete and update do nothing.
 */
package com.bravonex.baselib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.bravonex.baselib.common.TheApplication;

/**
 * Holds the settings that GlobalPref shares between the app's processes. A key's value is
 * answered by getType on "content://AUTHORITY/KEY"; insert stores config_key = config_value.
 */
public class ConfigProvider extends ContentProvider {
    private static final String PREFS_NAME = "global_config";
    private SharedPreferences prefs;

    public static Uri getContentUri() {
        // The authority is the package name plus ".configprovider", which needs the application
        // context to be ready.
        return Uri.parse("content://" + TheApplication.getAppContext().getPackageName() + ".configprovider");
    }

    @Override
    public boolean onCreate() {
        // onCreate runs before any other provider call, so prefs is set by the time getType or
        // insert arrives.
        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String key = uri.getLastPathSegment();
        return key == null ? null : prefs.getString(key, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString("config_key");
        if (key == null) {
            return null;
        }
        // A missing config_value puts null, which SharedPreferences treats as removing the key.
        prefs.edit().putString(key, values.getAsString("config_value")).apply();
        return Uri.withAppendedPath(uri, key);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
