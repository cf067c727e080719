/*
 * Keeps the downloaded config file parsed in memory as lists of entries keyed by
 * "func_type,section", and holds the two hosts that the updater builds its request URLs from. The
 * single instance is made lazily on the first getInstance call. Building it reads the hosts,
 * parses the file and has AdvConfigMerger load its own copy. refresh builds a whole new map and
 * swaps it in with one assignment, so get sees either the complete old grouping or the complete
 * new one. applyConfigFile writes a replacement file and then parses it again.
 */
package com.base.cube.deepcloudconfig;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.base.cube.env.AppEnvironment;
import com.base.cube.net.AppLogger;
import com.base.cube.net.JsonFileUtils;
import com.base.cube.prefs.CloudConfigPrefs;
import com.base.cube.push.AdvConfigMerger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config file (deep_cloud_config/cloudmsgadv.json) held in memory, grouped by
 * "func_type,section".
 */
public class CloudConfigCache {
    private static CloudConfigCache instance;

    /** Host of the version query; HttpFetcher swaps it for a backup host on failure. */
    public String primaryHostTemplate;
    /** Host of the config download, named by the version answer ("cfg_host"). */
    public String secondaryHostTemplate;

    /**
     * The key is func_type, a comma, then section: func_type 3 with section "home" groups under
     * "3,home". Each list keeps the order of the file. refresh replaces the whole map and never
     * edits it in place.
     */
    private Map<String, List<ConfigInfo>> configs = new HashMap<>();

    private CloudConfigCache() {
        updateHosts();
        refresh();
        // This runs only once, on the first getInstance call; later calls to refresh do not load
        // AdvConfigMerger's config again.
        AdvConfigMerger.loadConfig(AppEnvironment.getAppContext());
    }

    public static synchronized CloudConfigCache getInstance() {
        if (instance == null) {
            instance = new CloudConfigCache();
        }
        return instance;
    }

    void updateHosts() {
        // The authority is the host plus any port, without the scheme. String.valueOf turns a null
        // host into text before parsing.
        primaryHostTemplate = Uri.parse(String.valueOf(AppEnvironment.getHost())).getEncodedAuthority();
        // A saved "cfg_host" wins. Until a version answer has named one, downloads go to the same
        // host as the version query.
        secondaryHostTemplate = CloudConfigPrefs.getInstance().getString("cfg_host", primaryHostTemplate);
    }

    /** Reloads the config file. */
    public synchronized void refresh() {
        Context context = AppEnvironment.getAppContext();
        Map<String, List<ConfigInfo>> map = new HashMap<>();
        JSONObject json = JsonFileUtils.readJsonFile(AdvConfigMerger.getConfigFile(context));
        // When the file gives no JSON or has no "data" list, the loop never runs and the cache
        // becomes empty rather than keeping the old entries.
        JSONArray data = json != null ? json.optJSONArray("data") : null;
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            String section = item.optString("section");
            // A missing func_type reads as 0, and name falls back to the section when the entry
            // has none.
            ConfigInfo info = new ConfigInfo(item.optInt("func_type"), section,
                    item.optString("name", section), item.optString("key_value"));
            String key = info.getFuncType() + "," + section;
            List<ConfigInfo> list = map.get(key);
            // Entries that share a key are all kept in order, so one group can hold several
            // entries.
            if (list == null) map.put(key, list = new ArrayList<>());
            list.add(info);
        }
        // The map is published only after it is fully built, so get never sees a half-filled map.
        configs = map;
        AppLogger.log("config loaded: " + map.size() + " groups");
    }

    /** Replaces the config file with the one at path, when it holds a "data" list. */
    public void applyConfigFile(String path) {
        if (TextUtils.isEmpty(path)) return;
        JSONObject json = JsonFileUtils.readJsonFile(path);
        // A file without a "data" list is turned away before the live file is touched, so the
        // current config stays in place.
        if (json == null || json.optJSONArray("data") == null) return;
        File target = AdvConfigMerger.getConfigFile(AppEnvironment.getAppContext());
        // The file is parsed again only after a successful write; if the write fails, the cache
        // keeps the previous entries.
        if (JsonFileUtils.writeJsonFile(json, target)) {
            refresh();
        }
    }

    synchronized List<ConfigInfo> get(int scene, String tag) {
        List<ConfigInfo> list = configs.get(scene + "," + tag);
        // Returns a copy so callers can change the list without touching the cache. An absent
        // group gives null, not an empty list.
        return list == null ? null : new ArrayList<>(list);
    }
}
