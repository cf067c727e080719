/*
 * Thin entry point that reads entries from CloudConfigCache by scene and tag, and can join their
 * contents into one JSON array text.
 */
package com.base.cube.deepcloudconfig;

import java.util.List;

import org.json.JSONArray;

public class CloudConfigClient {
    private static final CloudConfigClient INSTANCE = new CloudConfigClient();

    public static CloudConfigClient getInstance() {
        return INSTANCE;
    }

    public List<ConfigInfo> getConfigs(int productId, String cubeName) {
        return CloudConfigCache.getInstance().get(productId, cubeName);
    }

    public List<ConfigInfo> getConfigInfos(int scene, String tag) {
        // The same lookup as getConfigs under another name.
        return getConfigs(scene, tag);
    }

    /** The contents of the scene's configs as a JSON array text, or null when it has none. */
    public String getConfigString(int scene, String tag) {
        List<ConfigInfo> list = getConfigs(scene, tag);
        if (list == null || list.isEmpty()) return null;
        JSONArray array = new JSONArray();
        for (ConfigInfo info : list) {
            // Each content string goes in as a string element, so the result is an array of JSON
            // texts, not of parsed objects. For example, content {"a":1} gives ["{\"a\":1}"].
            array.put(info.getContent());
        }
        return array.toString();
    }
}
