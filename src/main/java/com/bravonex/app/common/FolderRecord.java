/*
 * Reads and writes one string preference. getRecord drops a leading "#" and parses the rest.
 * setRecord stores the caller's string unchanged, so getRecord accepts it with or without the
 * mark.
 */
package com.bravonex.app.common;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The folders the user added to the picker's folder list, kept as "#" followed by a JSON array of
 * {"folder": path} objects.
 */
public class FolderRecord {
    private static final String PREFS = "folder_record";
    private static final String KEY = "folders";

    public static JSONArray getRecord(Context context) throws JSONException {
        String record = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        if (record.startsWith("#")) {
            record = record.substring(1);
        }
        // Nothing stored gives an empty array. Text that isn't a JSON array throws JSONException
        // to the caller.
        return record.isEmpty() ? new JSONArray() : new JSONArray(record);
    }

    public static void setRecord(Context context, String record) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, record).apply();
    }
}
