/*
 * Brings the config file on disk up to date on a single background thread, then reloads the cache
 * from it. A pull first asks the version host, saves the backup host lists and any new download
 * host, and records the pull time. It downloads and writes the config only when the answer's
 * version is higher than the stored one, when a forced pull is flagged, or when the file is
 * missing. Pulls are limited to one per PULL_INTERVAL_MS unless forced or the file is missing.
 * Every failure ends as false rather than as an exception.
 */
package com.base.cube.deepcloudconfig;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.base.cube.env.AppEnvironment;
import com.base.cube.info.ExtendedAppInfo;
import com.base.cube.net.AppLogger;
import com.base.cube.net.DeviceUtils;
import com.base.cube.net.HttpFetcher;
import com.base.cube.net.JsonFileUtils;
import com.base.cube.prefs.CloudConfigPrefs;
import com.base.cube.push.AdvConfigMerger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the config from the host that AppEnvironment holds: "getversions" tells the current
 * version (and backup hosts), "GetCloudMsgAdv" downloads the config file when it is newer.
 */
public class CloudConfigUpdater {
    /**
     * Two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms between pulls.
     */
    static final long PULL_INTERVAL_MS = 2 * 60 * 60 * 1000L;
    private static final int TIMEOUT_MS = 10000;
    private static final CloudConfigUpdater INSTANCE = new CloudConfigUpdater();
    /**
     * A single thread, so pulls run one after another and never overlap on the prefs or the file.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CloudConfigUpdater getInstance() {
        return INSTANCE;
    }

    /** Starts a pull off the calling thread; the future tells whether the config file changed. */
    public Future<Boolean> pullConfig() {
        // The future yields true only when a new file was written and reloaded.
        return executor.submit(this::pull);
    }

    /** Re-reads the config file into the cache. */
    public void reload() {
        CloudConfigCache.getInstance().refresh();
    }

    private boolean pull() {
        Context context = AppEnvironment.getAppContext();
        // With no host or no network, nothing is fetched and the file stays as it is.
        if (TextUtils.isEmpty(AppEnvironment.getHost()) || !AppEnvironment.isNetworkAvailable(context)) {
            return false;
        }
        CloudConfigPrefs prefs = CloudConfigPrefs.getInstance();
        boolean forced = prefs.getBoolean("can_force_pull_config_flag", false);
        long now = System.currentTimeMillis();
        File configFile = AdvConfigMerger.getConfigFile(context);
        // Example: the last pull was at time t and now is t + 1 h, so 3,600,000 < 7,200,000 and
        // the pull is skipped. A missing file or the force flag skips this wait.
        if (!forced && configFile.exists() && now - prefs.getLong("last_pull_time", 0) < PULL_INTERVAL_MS) {
            return false;
        }
        CloudConfigCache cache = CloudConfigCache.getInstance();
        // Hosts are read again so that a host changed in AppEnvironment applies to this query.
        cache.updateHosts();
        // The scheme of the configured host is used for both requests.
        String scheme = Uri.parse(AppEnvironment.getHost()).getScheme();
        String query = buildQuery();
        try {
            String answer = HttpFetcher.fetch(scheme + "://" + cache.primaryHostTemplate + "/getversions?" + query,
                    TIMEOUT_MS, 3);
            // A null answer ends the pull before last_pull_time is written, so the next call can
            // try again at once.
            if (answer == null) return false;
            JSONObject versions = new JSONObject(answer);
            saveList(versions.optJSONArray("dns"), "dns");
            saveList(versions.optJSONArray("dns_cn"), "dns_cn");
            String cfgHost = versions.optString("cfg_host");
            if (!TextUtils.isEmpty(cfgHost)) {
                prefs.putString("cfg_host", cfgHost);
                // Read again so the download below already goes to the new cfg_host.
                cache.updateHosts();
            }
            // A missing version reads as 0. With an existing file and no force, 0 never exceeds
            // the stored version, so nothing is downloaded.
            long version = versions.optLong("version");
            // This is written after any good version answer, even when nothing is downloaded, so
            // the interval counts from this moment.
            prefs.putLong("last_pull_time", now);
            // Example: stored version 12 and answer 12 means no download; answer 13 means a
            // download.
            if (!forced && configFile.exists() && version <= prefs.getLong("config_version", 0)) {
                return false;
            }
            String config = HttpFetcher.fetch(scheme + "://" + cache.secondaryHostTemplate + "/GetCloudMsgAdv?"
                    + query + "&version=" + version, TIMEOUT_MS, 3);
            // A failure from here on leaves config_version and the force flag unchanged, so a
            // forced pull stays flagged and tries again next time.
            if (config == null) return false;
            JSONObject json = new JSONObject(config);
            // The answer is saved only when it has a "data" list, the same list that the cache
            // reads entries from.
            if (json.optJSONArray("data") == null || !JsonFileUtils.writeJsonFile(json, configFile)) {
                return false;
            }
            // The version and the flag are stored only after the file is on disk, so they never
            // run ahead of its contents.
            prefs.putLong("config_version", version);
            prefs.putBoolean("can_force_pull_config_flag", false);
            AppLogger.log("config updated to version " + version);
            // Runs on the executor thread; the cache's refresh is synchronized against readers.
            reload();
            return true;
        } catch (Exception e) {
            AppLogger.log("pull failed: " + e);
            return false;
        }
    }

    private static void saveList(JSONArray list, String key) {
        // Stored as the array's JSON text; a list missing from the answer keeps the previous
        // value.
        if (list != null) CloudConfigPrefs.getInstance().putString(key, list.toString());
    }

    private static String buildQuery() {
        Context context = AppEnvironment.getAppContext();
        ContentValues values = new ContentValues();
        values.put("appid", AppEnvironment.getAppId());
        values.put("pkg", ExtendedAppInfo.getPackageName());
        values.put("ver", ExtendedAppInfo.getVersion());
        values.put("channel", ExtendedAppInfo.getChannel());
        values.put("xaid", ExtendedAppInfo.getXaid());
        values.put("lan", ExtendedAppInfo.getLanguage());
        values.put("mcc", ExtendedAppInfo.getMcc());
        values.put("osver", DeviceUtils.getOsVersion(context));
        // Keys and values are percent-encoded. The same query goes to both requests, and the
        // download adds "&version=N".
        return DeviceUtils.toQueryString(values);
    }
}
