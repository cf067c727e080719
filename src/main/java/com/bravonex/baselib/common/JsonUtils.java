/*
 * Reads JSON fields, treating a missing object or value as null.
 */
package com.bravonex.baselib.common;

import org.json.JSONObject;

public class JsonUtils {
    /** The string under the key, or null when the key is absent or JSON null. */
    public static String getString(JSONObject json, String key) {
        // isNull covers both an absent key and JSON null, which optString would otherwise return
        // as the text "null". Other values come back as text, e.g. 5 as "5".
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }
}
