/*
 * Checks and creates directories from path strings, with a null path counting as false.
 */
package com.bravonex.baselib.filelog;

import java.io.File;

/** Folder checks for save paths. */
public final class FolderUtil {
    private FolderUtil() {
    }

    /** True when the path names an existing directory. */
    public static boolean isExists(String path) {
        // Unlike a plain exists check, a regular file at the path gives false.
        return path != null && new File(path).isDirectory();
    }

    /** Creates the directory and its parents; true when it exists afterwards. */
    public static boolean createFolder(String path) {
        if (path == null) return false;
        File dir = new File(path);
        // mkdirs fails for a folder that is already there, hence the second check.
        return dir.mkdirs() || dir.isDirectory();
    }
}
