/*
 * Builds the app's storage paths from one base folder and adds small file helpers. Every folder
 * getter starts from getExternalDir, so all of them follow its fallback between external and
 * internal storage. Reads and writes take a charset name and report failure as false or null
 * instead of throwing. The MD5 helpers turn strings into 32-character lowercase hex for password
 * checks and cache file names.
 */
package com.bravonex.baselib.filelog;

import com.bravonex.baselib.common.TheApplication;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Where the app keeps its files, and small file helpers.
 */
public class StoragePaths {

    /**
     * A failing close is ignored, and null is accepted.
     */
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
        // getExternalFilesDir gives null when shared storage is not available, so internal storage
        // is used instead.
        File dir = TheApplication.getAppContext().getExternalFilesDir(null);
        return dir != null ? dir : TheApplication.getAppContext().getFilesDir();
    }

    /** The folder the app keeps its downloaded music in; the user's music list leaves it out. */
    public static String getPhotoEditorAppMusicPath() {
        return new File(getExternalDir(), "music").getAbsolutePath();
    }

    /** The folder drafts are saved in, one sub-folder per draft; ends with a slash. */
    public static String getDraftDirPath() {
        // The trailing slash lets a draft name be appended directly.
        return new File(getExternalDir(), "draft").getAbsolutePath() + "/";
    }

    /** The folder the file logger writes to. */
    public static String fileLogPath() {
        return new File(getExternalDir(), "log").getAbsolutePath();
    }

    /** Writes text to file in the charset, creating the parent folders; false when it fails. */
    public static boolean writeText(String text, File file, String charset) {
        if (text == null || file == null) {
            return false;
        }
        // The mkdirs result is ignored; if the folder is still missing, opening the stream throws
        // and the method returns false.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        java.io.OutputStream out = null;
        try {
            // Replaces any existing content, since the stream is not opened for appending.
            out = new java.io.FileOutputStream(file);
            // An unknown charset name is an IOException too, so it also gives false.
            out.write(text.getBytes(charset));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /** The file's text in the charset, or null when it cannot be read. */
    public static String readText(File file, String charset) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // readString closes the stream whether it succeeds or fails.
            return readString(new java.io.FileInputStream(file), charset);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeString(String text, File file, String charset) {
        return writeText(text, file, charset);
    }

    public static String readString(File file, String charset) {
        return readText(file, charset);
    }

    /** Reads the stream to its end and closes it; null when reading fails. */
    public static String readString(java.io.InputStream in, String charset) {
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8192-byte blocks until read reports the end.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only once all have been read, so multi-byte characters are
            // never split at a block boundary.
            return out.toString(charset);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** True for an existing file; a directory counts only when orDirectory is set. */
    public static boolean fileExists(String path, boolean orDirectory) {
        File f = new File(path);
        return f.isFile() || (orDirectory && f.isDirectory());
    }

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles is null for a plain file or an unreadable folder; in both cases only the file
        // itself is deleted.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Children go first, because a folder is deleted only when it is empty. A child
                // that stays makes the final delete fail.
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /** The name with every character other than letters, digits, '.', '_' and '-' replaced by '_'. */
    public static String toSafeName(String name) {
        // For example, "my file#1.png" becomes "my_file_1.png"; null becomes an empty string.
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The folder downloaded resources are kept in. */
    public static String defaultDirectory() {
        return new File(getExternalDir(), "resources").getAbsolutePath();
    }

    /**
     * The same fallback as getExternalDir, for the given context.
     */
    public static File getStorageDir(android.content.Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** The password as the account server takes it: MD5, lowercase hex. */
    public static String encodePassword(String password) {
        try {
            // Any failure, including a null password, is rethrown as IllegalStateException.
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x writes each byte as two hex digits, with negative bytes read as unsigned, so
            // the 16 bytes give 32 characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like encodePassword, but a value already encoded is passed through unchanged. */
    public static String encode(String value) {
        // Any 32-character lowercase hex string counts as already encoded; null is hashed as "".
        return value != null && value.matches("[0-9a-f]{32}") ? value : encodePassword(value == null ? "" : value);
    }

    /** The app's own storage folder; the template cache lives in its ".Template" folder. */
    public static String rootDir() {
        return getExternalDir().getAbsolutePath();
    }

    /** A file name for a cache entry: the MD5 of the key in hex. */
    public static String hashName(String key) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the sanitised key is used as the name instead.
            return toSafeName(key);
        }
    }

    public static long folderSize(File dir) {
        File[] files = dir.listFiles();
        // A plain file counts its own length, and a missing path counts 0.
        if (files == null) return dir.isFile() ? dir.length() : 0;
        long size = 0;
        // Adds up the sizes of all nested folders through recursion.
        for (File f : files) size += folderSize(f);
        return size;
    }

    public static float toMb(long bytes) {
        // For example, 1572864 bytes give 1.5.
        return bytes / (1024f * 1024f);
    }

    public static String getNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps names that only start with a dot, like ".Template", whole;
        // "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The folder downloaded face stickers are kept in, one sub-folder per sticker id. */
    public static String getStickerRootDir() {
        // Lives inside the resources folder, not directly under rootDir.
        return defaultDirectory() + "/.FaceSticker";
    }

    public static String getStickerDir() {
        return getStickerRootDir();
    }

    /** The sticker folder with a trailing separator, for paths built by appending a sticker id. */
    public static String getDefaultDir() {
        return getStickerRootDir() + File.separator;
    }

    /** The app folder with a trailing separator; downloaded packs and fonts are kept under it. */
    public static String getBaseDir() {
        return rootDir() + File.separator;
    }

    /** The file name of path without folder and extension, used as the name of its unpack folder. */
    public static String getDirName(String path) {
        return getNameWithoutExtension(path);
    }

    /** Downloaded material packs, and their cache, temp and data folders beside them (the clean-cache screen clears all four). */
    public static String getMaterialDir() { return rootDir() + "/.Material"; }

    public static String getMaterialCacheDir() { return rootDir() + "/.MaterialCache"; }

    public static String getMaterialTempDir() { return rootDir() + "/.MaterialTemp"; }

    public static String getMaterialDataDir() { return rootDir() + "/.MaterialData"; }

    /** Downloaded face-effect ("wow") files. */
    public static String getWowDir() { return rootDir() + "/.Wow"; }
}
