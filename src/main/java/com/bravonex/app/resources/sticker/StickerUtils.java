/*
 * Helpers for sticker packs: where their files live, the catalogue URL template, and the lists
 * shown in the sticker picker. getDefaultStickers builds the picker list from fixed entries plus
 * downloaded, unlocked packs taken from StickerResourceManager, then applies the saved unlocks to
 * lock states. selectLockedStickers chooses at most two locked packs to promote and writes the
 * remaining new packs to a file that loadRemainNewStickers reads back. isArchiveReady,
 * checkArchives and verifyArchive check a pack's folder and files, and checkArchives deletes a
 * folder that is incomplete.
 */
package com.bravonex.app.resources.sticker;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.utils.StickerCountStore;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.support.ServerUrls;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.resources.ResourceLockUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class StickerUtils extends ShareInfo {
    /**
     * Every pack folder sits under this directory, named by getStickerDir from the package name
     * and version.
     */
    public static final String stickerDir = ResourceFileUtils.defaultDirectory + "/.sticker/";

    /**
     * Built once at class load; requestStickers fills its five placeholders.
     */
    public static final String apiUrl = buildApiUrl();

    public static final String newStickerPath = stickerDir + "remain_new_sticker";


    private static String buildApiUrl() {
        return ServerUrls.getCdnBaseUrl()
                + "/v1/sticker?ml=1&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s"
                + ServerUrls.getTestSuffix();
    }

    private static int mode = 2;

    public static File getInfoFile(int kind) {
        // Kind 2, for example, gives the file sticker_info2 in the app's private files directory.
        return TheApplication.getApplication().getFileStreamPath("sticker_info" + kind);
    }

    public static StickerList getDefaultStickers() {
        StickerList stickerList = new StickerList();

        // The free-crop entry is always first in the list.
        stickerList.add(new StickerInfo("1", TheApplication.getApplication().getResources().getString(R.string.decobanner_freecrop),
                "freeCrop", 0xffebebeb, R.string.iconfont_free_crop, null));

        List<StickerInfo> cached = StickerResourceManager.getInstance().getResourceList();

        int appMode = AppConfig.mode;
        // The GIF entry is added only in app modes 0, 5 and 20, and only in the main process.
        if ((appMode == 0 || appMode == 5 || appMode == 20) &&
                RuntimeCheck.isMainProcess()) {
            StickerInfo giphyInfo = new StickerInfo("10", TheApplication.getApplication().getResources().getString(R.string.gif),
                    "giphy",  0xff414141, R.drawable.icon_giphy, null);

            stickerList.add(giphyInfo);
        }

        // Marking unlocked cached packs as shown keeps them out of selectLockedStickers, which
        // skips packs already shown.
        if(cached != null && cached.size() > 0) {
            for(int i=0; i<cached.size(); i++) {
                StickerInfo info = cached.get(i);
                if (info != null && ResourceLockUtils.isUnlocked(info)) {
                    AppPreferences.getInstance().markShown(cached.get(i).packageName);
                }
            }
        }

        if(cached != null && cached.size() > 0) {
            for (int i=0; i<cached.size(); i++) {
                StickerInfo info = cached.get(i);
                // Cached packs are appended after the fixed entries, once each, and only when
                // unlocked.
                if (cached.get(i) != null && !stickerList.contains(cached.get(i))
                        && ResourceLockUtils.isUnlocked(info)) {
                    stickerList.add(cached.get(i));
                }
            }
        }

        updateStickerList(stickerList);
        return stickerList;
    }

    private static void updateStickerList(StickerList stickers) {
        HashSet<String> unlocked = StickerResourceManager.getUnlockedPackages();
        for (StickerInfo info : stickers) {
            if (info != null && unlocked.contains(info.packageName)) {
                // Packages in the saved unlock set move from lock state 2 to 4 and from 6 to 7;
                // other states are left alone.
                if (info.getLockState() == 2) info.setLockState(4);
                else if (info.getLockState() == 6) info.setLockState(7);
            }
        }
    }

    public static StickerList selectLockedStickers(StickerList stickers) {
        StickerInfo inapp, admob;
        inapp = admob = null;
        int inappCnt, admobCnt;
        inappCnt = admobCnt = -1;
        // A null list returns null before the remain-new file is written.
        if (stickers == null)
            return null;
        for (StickerInfo info: stickers) {
            // Only type-2 packs not yet shown compete, and lock states 2 and 3 each get their own
            // winner.
            if (info.type == 2 && !AppPreferences.getInstance().isShown(info.packageName)) {
                if (info.getLockState() == 2) {
                    int cnt = StickerCountStore.getCount(info.id);
                    // The lowest count wins and ties keep the earlier pack: counts 4, 1, 1 pick
                    // the second pack.
                    if (inappCnt == -1 || cnt < inappCnt) {
                        inapp = info;
                        inappCnt = cnt;
                    }
                } else if (info.getLockState() == 3) {
                    int cnt = StickerCountStore.getCount(info.id);
                    if (admobCnt == -1 || cnt < admobCnt) {
                        admob = info;
                        admobCnt = cnt;
                    }
                }
            }
        }
        StickerList lockedStickers = new StickerList();
        if (inapp != null)
            lockedStickers.add(inapp);
        if (admob != null)
            lockedStickers.add(admob);
        // The file is rewritten on every call, so it reflects the latest selection.
        saveRemainNewStickers(stickers, lockedStickers);
        return lockedStickers;
    }

    private static void saveRemainNewStickers(StickerList stickerList, StickerList lockedStickers) {
        StickerList result = new StickerList();
        final int newStickerCount = 20;
        int cnt = 0;
        for (StickerInfo info: stickerList) {
            // Keeps at most 20 type-2 packs, in list order, that are neither promoted nor already
            // downloaded.
            if (info.type == 2 && !lockedStickers.contains(info)
                    && !StickerResourceManager.getInstance().containsResource(info) && cnt < newStickerCount) {
                cnt++;
                result.add(info);
            }
        }
        File sDir = new File(stickerDir);
        if (!sDir.exists()) {
            sDir.mkdirs();
        }
        StoragePaths.writeText(new Gson().toJson(result), new File(newStickerPath), "UTF-8");
    }

    public static ArrayList<StickerInfo> loadRemainNewStickers() {
        ArrayList<StickerInfo> result = new ArrayList<>();
        File file = new File(newStickerPath);
        // A missing, empty or unparseable file yields an empty list.
        if (file.exists()) {
            String json = StoragePaths.readText(file, "utf-8");
            if (!TextUtils.isEmpty(json)) {
                try {
                    result = new Gson().fromJson(json, new TypeToken<ArrayList<StickerInfo>>() {
                    }.getType());
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public static void saveCachedStickers(StickerList stickers) {
        AppPreferences.getInstance().setStickerNewsSp(new Gson().toJson(stickers));
    }

    public static StickerList loadCachedStickers() {
        String json = AppPreferences.getInstance().getStickerNewsSp();
        // Both missing and malformed JSON return null, unlike loadRemainNewStickers, which returns
        // an empty list.
        if (TextUtils.isEmpty(json))
            return null;
        try {
            List<StickerInfo> cached = new Gson().fromJson(json, new TypeToken<LinkedList<StickerInfo>>() {
            }.getType());
            StickerList selected = new StickerList();
            for (StickerInfo info: cached) {
                // Packs already in the download cache are filtered out.
                if (!StickerResourceManager.getInstance().containsResource(info))
                    selected.add(info);
            }
            return selected;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String getStickerDir(StickerInfo info) {
        if (info == null)
            return null;
        // Package name and version are joined directly: package pack with version 3 gives
        // .sticker/pack3/.
        return stickerDir + info.packageName + info.versionCode + File.separator;
    }

    public static InputStream openStream(String path) throws IOException {
        InputStream stream = null;
        // Returns null for an empty path or a missing file; the caller must close any stream
        // returned.
        if (TextUtils.isEmpty(path)) {
            return stream;
        }
        File file = new File(path);
        if (file.exists()) {
            stream = new FileInputStream(file);
        }
        return stream;
    }

    public static boolean isArchiveReady(StickerInfo info, boolean checkAll) {
        if (info == null) {
            return false;
        }

        boolean exists = StoragePaths.fileExists(getStickerDir(info), true);
        if (!exists)
            return false;

        // With checkAll false only the folder is tested, which is how getResourceList filters the
        // cache.
        if (!checkAll)
            return true;

        return checkArchives(info);
    }

    private static boolean checkArchives(StickerInfo info) {
        // Any failure, including an empty file list or an empty name, removes the whole pack
        // folder, so a partial download is cleared before it can be reused.
        if (info.archivesContent == null || info.archivesContent.length <= 0) {
            deleteArchive(info);
            return false;
        }
        String stickerPath = getStickerDir(info);
        for (String picName : info.archivesContent) {
            if (TextUtils.isEmpty(picName)) {
                deleteArchive(info);
                return false;
            }
            File check = new File(stickerPath + picName);
            if (!check.exists()) {
                deleteArchive(info);
                return false;
            }
        }
        return true;
    }

    public static boolean deleteArchive(StickerInfo info) {
        String infoPath = getStickerDir(info);
        File infoFile = new File(infoPath);
        StoragePaths.deleteFile(infoFile);
        // Returns true whatever deleteFile does.
        return true;
    }

    // Returns 2 when every listed file is present, 5 when one is missing, 1 when the folder is absent
    public static int verifyArchive(int versionCode, String path, String[] archivesContent) {
        // archivesContent must be non-null when the folder exists; an empty array gives 2 because
        // the loop has nothing to check.
        File dir = new File(path);
        if (dir.isDirectory()) {
            for (String name : archivesContent) {
                if (!ResourceFileUtils.fileExists(path, name)) {
                    return 5;
                }
            }
            return 2;
        }
        return 1;
    }
}
