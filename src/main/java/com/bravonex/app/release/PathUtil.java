package com.bravonex.app.release;

import android.content.Context;
import android.os.Environment;

import com.bravonex.app.R;
import com.bravonex.baselib.filelog.StoragePaths;

/** Where saved pictures and videos go (the user picks it in PathSelector) and the app's own work folders. */
public class PathUtil {
    private static final String PREFS = "path_util";
    private static final String KEY_SAVE_PATH = "save_path";

    /** The folder saves go to: the one last chosen, else a folder named after the app on external storage. */
    public static String getSavePath(Context context) {
        String def = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name);
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SAVE_PATH, def);
    }

    public static void setSavePath(Context context, String path) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SAVE_PATH, path).apply();
    }

    /** Scratch files of a save; cleared once the output size is settled. */
    public static String getTempDir(Context context) {
        return getSavePath(context) + "/.temp";
    }

    /** The app's private work folder (drafts' backups live below it). */
    public static String getRootPath() {
        return StoragePaths.getExternalDir().getAbsolutePath();
    }
}
