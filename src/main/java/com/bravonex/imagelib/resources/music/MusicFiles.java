/*
 * Builds music paths under one hidden folder and the music list API URL, refusing any package path
 * that canonically resolves outside that folder. MusicInfo and MusicDownloadedList use
 * getPackageDir to place each package, and MusicInfo uses isPackageDownloaded to set its download
 * state.
 */
package com.bravonex.imagelib.resources.music;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.ResourceFileUtils;

import java.io.File;
import java.io.IOException;

public class MusicFiles {
    public static final String musicDir= ResourceFileUtils.defaultDirectory + "/.Music/";
    public static final String musicApiUrl;

    /**
     * One private app file per group id, named music_info followed by the number, so group 3 gives
     * music_info3.
     */
    public static File getInfoFile(int groupId) {
        return TheApplication.getApplication().getFileStreamPath("music_info" +  groupId);
    }

    public static String getPackageDir(String name) {
        String path = musicDir + name + File.separator;
        return isInsideMusicDir(path) ? path : null;
    }

    public static String getMp3Path(String name) {
        String path = musicDir + name + File.separator + name + ".mp3";
        return isInsideMusicDir(path) ? path : null;
    }

    /**
     * Canonical paths collapse ".." segments, so a name such as "../x" lands beside the music
     * folder, fails the prefix test and makes the callers return null; adding the separator to the
     * prefix keeps a sibling such as ".MusicX" from matching. An IOException counts as outside.
     */
    private static boolean isInsideMusicDir(String path) {
        try {
            String base = new File(musicDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only checks that the package folder exists as a directory; verify is not consulted.
     */
    public static boolean isPackageDownloaded(MusicInfo file, boolean verify) {
        if(file == null) {
            return false;
        }

        String packageDir = getPackageDir(file.packageName);
        if (packageDir == null) {
            return false;
        }

        return new File(packageDir).isDirectory();
    }

    static {
        // The debug URL has "?test=1&" while the release URL starts its query with "?". Both take
        // five format arguments: new, page, pagesize, local and country.
        musicApiUrl = AppVersion.isDebug() ?
                AppConfig.INSTANCE.getApiUrl() + "/api/camera_music_json?test=1&new=%d&page=%d&pagesize=%d&local=%d&country=%s" : AppConfig.INSTANCE.getCdnApiUrl() + "/api/camera_music_json?new=%d&page=%d&pagesize=%d&local=%d&country=%s";
    }
}
