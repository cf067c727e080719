package com.bravonex.baselib.filelog;

import com.bravonex.baselib.common.TheApplication;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Where the app keeps its files, and small file helpers.
 */
public class StoragePaths {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** The app's folder on external storage, or its internal files folder when there is none. */
    public static File getExternalDir() {
        File dir = TheApplication.getAppContext().getExternalFilesDir(null);
        return dir != null ? dir : TheApplication.getAppContext().getFilesDir();
    }

    /** The folder the app keeps its downloaded music in; the user's music list leaves it out. */
    public static String getPhotoEditorAppMusicPath() {
        return new File(getExternalDir(), "music").getAbsolutePath();
    }

    /** The folder the file logger writes to. */
    public static String fileLogPath() {
        return new File(getExternalDir(), "log").getAbsolutePath();
    }
}
