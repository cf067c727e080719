/*
 * Looks up a named value in the entries of one scene and tag, then lets AdvConfigMerger's A/B test
 * value have the last word.
 */
package com.base.cube.deepcloudconfig;

import com.base.cube.push.AdvConfigMerger;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads one value of a scene's config; a running A/B test on the same key wins.
 */
public class ConfigValueReader {

    @SuppressWarnings("unchecked")
    public static <T> T getValue(int scene, String tag, String name, T defValue) {
        // Stays as defValue when there are no entries or none holds the name.
        T value = defValue;
        List<ConfigInfo> list = CloudConfigClient.getInstance().getConfigInfos(scene, tag);
        if (list != null) {
            for (ConfigInfo info : list) {
                try {
                    // An entry whose content is not valid JSON throws here, is passed over, and
                    // the search moves on to the next entry.
                    JSONObject json = new JSONObject(info.getContent());
                    // Entries without the name are skipped; the first entry that has it wins, and
                    // later entries are not read.
                    if (!json.has(name)) continue;
                    Object v;
                    // The type of defValue picks the getter, and any other type reads the value as
                    // a string. Example: defValue 5 with "x":"7" gives 7, while a value that can't
                    // be converted falls back to 5.
                    if (defValue instanceof Boolean) v = json.optBoolean(name, (Boolean) defValue);
                    else if (defValue instanceof Integer) v = json.optInt(name, (Integer) defValue);
                    else if (defValue instanceof Long) v = json.optLong(name, (Long) defValue);
                    else if (defValue instanceof Double) v = json.optDouble(name, (Double) defValue);
                    else v = json.optString(name);
                    value = (T) v;
                    break;
                } catch (Exception ignored) {
                }
            }
        }
        // Called even when no entry matched, with defValue passed as the fallback.
        return AdvConfigMerger.getAbTestValue(scene, tag, name, value);
    }
}
