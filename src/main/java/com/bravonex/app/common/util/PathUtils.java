/*
 * Measures files and folders, and splits names off slash-separated paths.
 */
package com.bravonex.app.common.util;

import java.io.File;

public class PathUtils {
    /** Bytes taken by a file, or by a folder with everything under it; 0 when it is missing. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null for an unreadable folder, which then counts as 0 bytes; each
        // child adds its size recursively.
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** The extension of a path without the dot, e.g. "/a/b.mp3" gives "mp3"; "" when there is none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" gives "gz", and a name ending in a dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The last part of a path, e.g. "/a/b.ttf" gives "b.ttf". */
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1, so the whole string comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
