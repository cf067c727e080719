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
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** The last part of a path, e.g. "/a/b.ttf" gives "b.ttf". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
