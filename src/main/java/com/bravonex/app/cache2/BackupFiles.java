/*
 * Reads and writes JSON strings as files under a backup directory below PathUtil's root path.
 * Section files go into a subfolder named after the type, through saveFile and loadJsonFrom, while
 * one content file per type sits directly in the backup directory, through saveString and
 * loadJson. I/O errors are printed and swallowed: writes return silently and loads return null.
 * The type 2 content file is the one hasBackup and clearBackup look at.
 */
package com.bravonex.app.cache2;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bravonex.app.release.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BackupFiles {

    private static final String backupDir = PathUtil.getRootPath() + "/backuUp";

    /**
     * For type 2 this gives "type2".
     */
    private static String fileName(int type) {
        return "type" + type;
    }

    /**
     * True only if the type 2 content file exists; section subfolders are not checked.
     */
    public static boolean hasBackup() {
        File backupFile = new File(backupDir, fileName(2));
        return backupFile.exists();
    }

    public static void clearBackup() {
        File backupFile = new File(backupDir, fileName(2));
        if (backupFile.exists()) backupFile.delete();
    }

    /**
     * Returns null for a missing element, so callers can read optional keys from a parsed object.
     */
    public static String optString(JsonElement element) {
        if (element != null) {
            return element.getAsString();
        }
        return null;
    }

    /**
     * A missing element reads as 0, which a caller cannot tell apart from a stored 0.
     */
    public static float optFloat(JsonElement element) {
        if (element != null) {
            return element.getAsFloat();
        }
        return 0;
    }

    /**
     * A null string writes nothing; otherwise the file is created or overwritten with the string's
     * bytes in the platform default charset.
     */
    public static void saveString(int type, String json) {

        if (json == null) return;


        File backupPath = new File(backupDir);
        // Creates the backup directory on first use so the FileOutputStream below has an existing
        // parent.
        if (!backupPath.exists()) backupPath.mkdirs();

        File backupFile = new File(backupPath, fileName(type));


        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(backupFile);
            outStream.write(json.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Returns null when the file is missing or unreadable or parsing fails, because every
     * exception is caught below.
     */
    public static JsonElement loadJson(int type, JsonParser parser) {

        File backupFile = new File(backupDir, fileName(type));


        InputStream inStream = null;
        InputStreamReader reader = null;
        JsonElement json = null;
        try {
            inStream = new FileInputStream(backupFile);
            reader = new InputStreamReader(inStream);
            json = parser.parse(reader);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return json;

    }

    /**
     * Writes one section file at the type subfolder plus fileName, overwriting any earlier file of
     * that name; a null json writes nothing.
     */
    public static void saveFile(int type, String fileName, String json) {

        if (json == null) return;


        File backupPath = new File(backupDir, String.valueOf(type));
        backupPath.delete();
        // mkdirs creates the backup directory and the type subfolder together when either is
        // missing.
        if (!backupPath.exists()) backupPath.mkdirs();

        File backupFile = new File(backupPath, fileName);


        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(backupFile);
            outStream.write(json.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Uses the same path layout as saveFile, so a section saved with type 1 and name "e" is read
     * back with that same pair; any failure yields null.
     */
    public static JsonElement loadJsonFrom(int type, String fileName, JsonParser parser) {

        File backupFile = new File(backupDir + File.separator + type, fileName);


        InputStream inStream = null;
        InputStreamReader reader = null;
        JsonElement json = null;
        try {
            inStream = new FileInputStream(backupFile);
            reader = new InputStreamReader(inStream);
            json = parser.parse(reader);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return json;

    }
}
