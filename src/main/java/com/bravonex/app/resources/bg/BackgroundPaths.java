/*
 * Builds the storage locations and request URL templates for background packages, and checks
 * whether a downloaded package on disk is complete. The two URL templates take the same arguments,
 * except that the paged one adds page and pagesize placeholders at the end, so String.format needs
 * two more integer arguments for it. checkArchiveState reads the package's "data" JSON and
 * compares its version before it checks each listed file and its thumbnail copy.
 */
package com.bravonex.app.resources.bg;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.support.ServerUrls;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundPaths {

    public static final String ROOT_DIR = ResourceFileUtils.defaultDirectory
            + "/.background/";
    public static final String THUMBNAIL_SUFFIX = File.separator + "thumbnail";
    public static final String LIST_URL_PAGED;
    public static final String LIST_URL;

    static {
        // The placeholders run in this order: new flag (%d), country, locale, app version, OS
        // version, page and page size. The test suffix is appended after them.
        LIST_URL_PAGED = ServerUrls.getApiBaseUrl() + "/v1/background" +
                "?ml=2"
                + "&new=%d" + "&country=%s" + "&locale=%s"
                + "&version=%s" /*app version*/
                + "&platform=android"
                + "&platform_version=%s" /*android os version*/
                + "&page=%d"
                + "&pagesize=%d"
                + ServerUrls.getTestSuffix();
        LIST_URL = ServerUrls.getApiBaseUrl() + "/v1/background" +
                "?ml=2"
                + "&new=%d" + "&country=%s" + "&locale=%s"
                + "&version=%s" /*app version*/
                + "&platform=android"
                + "&platform_version=%s" /*android os version*/
                + ServerUrls.getTestSuffix();
    }

    /**
     * Gives one cache file per kind in the app's private files directory, for example
     * "background_info2" for kind 2.
     */
    public static File getInfoFile(int kind) {
        return TheApplication.getApplication()
                .getFileStreamPath("background_info" + kind);
    }

    public static String getPackageDir(String packageName) {
        return ROOT_DIR + packageName + File.separator;
    }

    /**
     * Returns 1 when the package is not present, 4 when its data version is older than
     * versionCode, 5 when one of the files or thumbnails is missing, 2 otherwise.
     */
    public static int checkArchiveState(int versionCode, String packageDir, String[] files) {
        File dir = new File(packageDir);
        if (!dir.isDirectory()) {
            return 1;
        }

        File dataFile = new File(packageDir, "data");
        if (!dataFile.exists()) {
            return 1;
        }

        String json = StoragePaths.readString(dataFile, "UTF-8");
        if (TextUtils.isEmpty(json)) {
            return 1;
        }

        // A parse failure leaves object null, which then falls through to the not-present result.
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (object == null) {
            return 1;
        }

        if (object.optInt("version") < versionCode) {
            return 4;
        }

        // Each name must exist both in the package directory and in its thumbnail subdirectory,
        // and the first missing one ends the check. An empty array goes straight to the final
        // result.
        for (String name : files) {
            if (!ResourceFileUtils.fileExists(packageDir, name)) {
                return 5;
            }
            if (!ResourceFileUtils.fileExists(packageDir + THUMBNAIL_SUFFIX, name)) {
                return 5;
            }
        }

        return 2;
    }
}
