/*
 * Checks and creates folders from path strings, returning false or null for a null path.
 */
package com.bravonex.baselib.filelog;

import java.io.File;

/** Folder checks of the save paths: whether a path exists, making a folder, and a file's place in one. */
public final class FileHelper {
    private FileHelper() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Makes the folder with its parents; true when it is there afterwards. */
    public static boolean createDirectory(String path) {
        if (path == null) return false;
        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so isDirectory turns that case into
        // true.
        return dir.mkdirs() || dir.isDirectory();
    }

    /** The path, once its folder exists and can be written to; null when the file cannot be made there. */
    public static String resolveFile(String path) {
        if (path == null) return null;
        File parent = new File(path).getParentFile();
        // For example, "/x/y/z.log" is returned unchanged once /x/y exists and is writable; a bare
        // name with no parent folder gives null.
        if (parent == null || !createDirectory(parent.getPath()) || !parent.canWrite()) return null;
        return path;
    }
}
