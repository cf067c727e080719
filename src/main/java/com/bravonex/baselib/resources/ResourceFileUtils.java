/*
 * Static helpers for resource archives: a download dialog, zip unpacking, reading bundled assets
 * as text, and archive deletion. unzip checks each entry with checkZipEntry before writing it, and
 * deletes the zip file afterwards whether unpacking succeeded or not. readAsset and readStream
 * return a whole stream as one string, which ResourceLoader falls back to when its cache file is
 * empty.
 */
package com.bravonex.baselib.resources;

import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.ui.FileDownloadDialog;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceFileUtils {

    public static final String defaultDirectory = StoragePaths.defaultDirectory();

    /**
     * 解压下载后的资源
     */
    public static void showDownloadDialog(String url, String unzippedPath, String packageName, FragmentManager fm, final ResourceCallback2<String> callback) {

        final String zipPath = unzippedPath;
        // The download goes into a sibling folder of unzippedPath named from the sanitized
        // packageName, while success reports unzippedPath itself. A null result path maps to error
        // 104.
        String saveDir = new File(unzippedPath).getParent() + File.separator + StoragePaths.toSafeName(packageName);
        FileDownloadDialog.DownloadDialogListener dlistener = new FileDownloadDialog.DownloadDialogListener() {
            @Override
            public void onDownloadSuccess(String resultPath) {
                if (resultPath != null) {
                    callback.onSuccess(zipPath);
                } else {
                    callback.onError(104, new Exception("decompress exception"));
                }
            }

            @Override
            public void onDialogDismissed() {
                callback.onFinish();
            }
        };

        FileDownloadDialog dialog = FileDownloadDialog.newInstance(url, saveDir, zipPath, true, dlistener);
        // commitAllowingStateLoss lets the dialog be added even after the host has saved its
        // state.
        fm.beginTransaction()
                .add(dialog, "downlaod_resources")
                .commitAllowingStateLoss();
    }

    /**
     * Returns true only when every entry was written. Any exception, including the
     * SecurityException from checkZipEntry, deletes the zip, closes the open output stream and
     * returns false. For example, an entry ../x under /data/r resolves outside /data/r/, so
     * unpacking stops there and earlier entries stay on disk.
     */
    public static boolean unzip(String zipFilePath, String unzippedPath) {
        ZipFile zipFile = null;
        FileOutputStream fos = null;
        try {
            File dir = new File(unzippedPath);
            dir.mkdirs();
            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    File parentP = new File(unzippedPath, entryName);
                    checkZipEntry(parentP, unzippedPath);
                    parentP.mkdirs();
                } else {
                    File fp = new File(unzippedPath, entryName);
                    checkZipEntry(fp, unzippedPath);
                    try {
                        fp.getParentFile().mkdirs();
                    } catch (Exception e) {
                    }
                    fos = new FileOutputStream(fp);
                    // Entries are copied in 1024-byte chunks until read returns -1.
                    byte[] buffer = new byte[1024];
                    int num = 0;
                    InputStream iStream = zipFile.getInputStream(entry);
                    num =  iStream.read(buffer);
                    while (num != -1) {
                        fos.write(buffer, 0, num);
                        fos.flush();
                        num = iStream.read(buffer);
                    }
                    fos.close();
                    iStream.close();
                }
            }
            return true;
        } catch (Exception e) {
            //to delete zip file after fail unzip
            File zip = new File(zipFilePath);
            StoragePaths.deleteFile(zip);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } finally {
            // The zip is closed and deleted on success too, so the same archive cannot be unpacked
            // a second time.
            if (zipFile != null) {
                try {
                    zipFile.close();
                    //to delete zip file after unzip
                    File zipfileDelete = new File(zipFilePath);
                    StoragePaths.deleteFile(zipfileDelete);
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static String readAsset(String assetPath) {

        // Returns null for an empty path or an asset that cannot be opened.
        if (TextUtils.isEmpty(assetPath)) return null;

        AssetManager assets = TheApplication.getApplication().getAssets();
        InputStream in = null;
        try {
            in = assets.open(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return readStream(in);
    }

    public static String readStream (InputStream in) {
        // The \\A delimiter matches only at the start of input, so the single token is the whole
        // stream; an empty stream gives an empty string.
        Scanner scan = new java.util.Scanner(in).useDelimiter("\\A");
        return scan.hasNext() ? scan.next() : "";
    }

    public static boolean fileExists(String path, String name) {
        File file = new File(path, name);
        return (file.exists()) ? true : false;
    }

    /**
     * Returns true whenever archivesPath is set, without checking whether the delete succeeded.
     */
    public static boolean deleteArchive(BaseResourcesInfo resource) {
        if (resource.archivesPath != null) {
            StoragePaths.deleteFile(new File(resource.archivesPath));
            return true;
        }
        return false;
    }
    /**
     * Compares canonical paths, so .. segments and links are resolved before the prefix test; the
     * target directory itself is allowed.
     */
    private static void checkZipEntry(File file, String dir) throws SecurityException{
        if(file==null) return;
        String filePath = null;
        String dirPath = dir;
        try {
            filePath = file.getCanonicalPath();
            dirPath = new File(dir).getCanonicalPath();
        } catch (IOException e) {
            AppLog.debug("IOException while checking zip vulnerability!");
        }
        // the entry must be the target directory itself or lie inside it
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if(filePath!=null && !filePath.equals(dirPath) && !filePath.startsWith(dirPrefix)) throw new SecurityException("zip path traversal attack!!!");
    }

}
