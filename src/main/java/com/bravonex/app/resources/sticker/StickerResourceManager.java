/*
 * Keeps the on-disk list of sticker packs whose files are present, fetches the remote sticker
 * catalogue, and records which packs the user has unlocked. The lazily built singleton reads its
 * cache file once into items. When that JSON cannot be parsed, loadDefaults rebuilds the file from
 * the bundled asset catalogue. Network results go from requestStickers into fetchResources, which
 * runs processResponse to refresh the cached tag-3 list and the red-dot flag before handing the
 * stickers to the caller. markDownloaded adds a finished pack to the cache and broadcasts its
 * package name, while unlock and getUnlockedPackages share one static set mirrored to a private
 * file.
 */
package com.bravonex.app.resources.sticker;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.release.retouch.RetouchStickerUtils;
import com.bravonex.app.release.retouch.StickerListResponse;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCacheBase;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.resources.ResourceLoader;
import com.bravonex.baselib.sns.cache.SnsResponseCache;
import com.base.cube.net.JsonFileUtils;
import com.bravonex.baselib.util.AppLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerResourceManager extends ResourceCacheBase {

    /**
     * Built lazily by getInstance under a class lock; clearInstance drops it, so the next call
     * creates a fresh manager with its own cached items and initialized flag.
     */
    private static StickerResourceManager instance;

    /**
     * Process-wide set of unlocked package names; it starts empty and is filled from disk the
     * first time getUnlockedPackages finds it empty.
     */
    private static HashSet<String> unlockedPackages = new HashSet<>();

    /**
     * Starts false for each new instance and is set only through markInitialized.
     */
    private boolean initialized = false;

    /**
     * Guards processResponse so a response arriving while another is being processed is dropped
     * rather than queued.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);

    @Override
    public boolean addResource(BaseResourcesInfo info) {
        // Adding a resource delegates to addStickerResource, which calls super.addResource.
        return addStickerResource((StickerInfo) info);
    }

    @Override
    public boolean deleteResource(BaseResourcesInfo info) {
        // Deleting delegates to deleteStickerResource, which calls super.deleteResource, so the two
        // overrides and the public helpers must stay paired or each would recurse into itself.
        return deleteStickerResource((StickerInfo) info);
    }

    @Override
    public boolean isResourceReady(BaseResourcesInfo info, boolean verifyNeeded) {
        // refreshArchiveState stores the freshly checked state on the info and reports true only
        // when verifyArchive returns 2.
        return refreshArchiveState((StickerInfo) info, verifyNeeded);
    }

    @Override
    protected String getResourcePath(BaseResourcesInfo info) {
        return getArchivesPath((StickerInfo) info);
    }

    private StickerResourceManager() {
        super("sticker_downloaded_list_file");
    }

    public static StickerResourceManager getInstance() {
        if (instance == null) {
            synchronized (StickerResourceManager.class) {
                if (instance == null) {
                    instance = new StickerResourceManager();
                }
            }
        }
        return instance;
    }

    public void clearInstance(){
        instance = null;
    }

    @Override
    public LinkedList<StickerInfo> getResourceList() {
        // Without a cache file there is nothing to read, so the list is reported as null rather
        // than empty.
        if (getCacheFile() == null) {
            return null;
        }

        // items is built once under the instance lock; the second null check stops two threads
        // from both parsing the file.
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    String json = StoragePaths.readText(getCacheFile(), "UTF-8");
                    // An empty or missing file also gives null, and items stays unset, so a later
                    // call reads the file again.
                    if (TextUtils.isEmpty(json)) {
                        return null;
                    }
                    List<StickerInfo> list = null;
                    try {
                        list = new Gson().fromJson(json, new TypeToken<LinkedList<StickerInfo>>() {}.getType());
                    } catch (Exception e) {
                        //Failed to parser download list config from json, reconstruct the file
                        Log.e("StickerResourceManager", "cannot parse download file from JSON!!! Try to re-construct the file...");
                        // The file is rebuilt from the bundled catalogue, but list stays null
                        // here, so this call still returns null and the next call reads the
                        // rebuilt file.
                        loadDefaults();
                    }
                    if (list != null) {
                        items = new LinkedList();
                        AppLog.verbose(list.size() + "");
                        // 这里仅将已下载的sticker放在downloadfile里
                        for (StickerInfo info : list) {
                            // Only the folder is checked (checkAll false), so a pack whose folder
                            // exists is kept even if some of its files are missing.
                            if (StickerUtils.isArchiveReady(info, false)) {
                                items.add(info);
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    public boolean addStickerResource(StickerInfo info) {
        return super.addResource(info);
    }

    public boolean deleteStickerResource(StickerInfo info) {
        return super.deleteResource(info);
    }

    @Override
    public void loadDefaults() {
        // Without the bundled catalogue the cache file is left as it is.
        String jsonTxt = ResourceFileUtils.readAsset("sticker");

        if (jsonTxt == null) {
            return;
        }

        StickerList list = new StickerList();
        JSONObject root;
        try {
            root = new JSONObject(jsonTxt);
            list.onResult(root, false, true, 1);
            StickerList stickers = new StickerList();
            for (StickerInfo info : list) {
                // Bundled packs are copied out first so verifyArchive can find their files; a pack
                // with any file that failed to copy gets state 5 and is left out of the written
                // list.
                unpackBundled(info);
                int state = StickerUtils.verifyArchive(
                        info.versionCode, ResourceInfoHelper.getDownloadPath(info), info.archivesContent);
                boolean ready = state == 2;
                // StickerList.contains drops repeated entries, so each ready pack is written once.
                if (ready && !stickers.contains(info))
                    stickers.add(info);
            }

            String json = new Gson().toJson(stickers);
            AppLog.verbose(stickers.size() + "");
            // The whole cache file is overwritten with only the ready packs.
            StoragePaths.writeText(json, getCacheFile(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A pack shipped in the assets has its previews under file:///android_asset/, and they are its
     * stickers: they are copied once into the pack's folder, so the pack counts as unpacked.
     */
    private static void unpackBundled(StickerInfo info) {
        // Only the first preview URL decides whether the pack is bundled; each preview i is then
        // copied to the file named archivesContent[i], so the two arrays must line up.
        if (info.previewUrl == null || !info.previewUrl[0].startsWith("file:///android_asset/")) {
            return;
        }
        File dir = new File(ResourceInfoHelper.getDownloadPath(info));
        dir.mkdirs();
        for (int i = 0; i < info.previewUrl.length; i++) {
            try (InputStream in = TheApplication.getApplication().getAssets().open(
                    info.previewUrl[i].substring("file:///android_asset/".length()))) {
                JsonFileUtils.copyStreamToFile(in, new File(dir, info.archivesContent[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unlock(String packageName) {
        // The whole set is written out on every unlock, so the file always mirrors memory. The set
        // is loaded through getUnlockedPackages first, so the earlier unlocks on disk are kept.
        getUnlockedPackages().add(packageName);
        String json = new Gson().toJson(unlockedPackages);
        StoragePaths.writeText(json, TheApplication.getApplication().getFileStreamPath("sticker_unlock_file"), "UTF-8");
    }

    public static HashSet<String> getUnlockedPackages() {
        // The file is read only while the set is empty, so once anything is unlocked, later reads
        // come from memory.
        if (unlockedPackages.isEmpty()) {
            File file = TheApplication.getApplication().getFileStreamPath("sticker_unlock_file");
            if (file != null) {
                String json = StoragePaths.readText(file, "utf-8");

                if (json != null) {
                    unlockedPackages = new Gson().fromJson(json, new TypeToken<HashSet<String>>() {
                    }.getType());
                }
            }
            // Covers Gson returning null for empty text, so callers never receive a null set.
            if (unlockedPackages == null) {
                unlockedPackages = new HashSet<String>();
            }
        }
        return unlockedPackages;
    }

    @Override
    protected String getAssetPath() {
        return "sticker";
    }

    @Override
    public File resolveFile(int kind) {
        // The cache file depends on kind: kind 2, for example, resolves to sticker_info2 in the
        // app's files directory.
        return StickerUtils.getInfoFile(kind);
    }

    @Override
    protected String getCacheKey() {
        return "sticker_check_cycle";
    }

    @Override
    protected String getUrlFormat() {
        return StickerUtils.apiUrl;
    }

    protected String getArchivesPath(StickerInfo info) {
        return ResourceInfoHelper.getDownloadPath(info);
    }

    public boolean refreshArchiveState(StickerInfo info, boolean verifyNeeded) {
        // The result is stored on the info, so code that reads archieveState later sees this
        // check.
        info.archieveState = StickerUtils.verifyArchive(info.versionCode, getArchivesPath(info), info.archivesContent);
        return info.archieveState == 2;
    }

    @Override
    public void fetchResources(int order, int orderType, int category, boolean refresh,
                               Class clazz, final ResourceCallback2 listener) {
        // order is forwarded as the request's order type, and the parser callback is adapted to
        // the caller's listener.
        requestStickers(order, refresh, StickerListParser.class, new ResourceCallback2<StickerListParser>() {
            @Override
            public void onSuccess(StickerListParser object) {
                // The response is processed before the caller hears of it, so the tag-3 cache and
                // red dot are already updated when onSuccess runs.
                processResponse(object);
                if (listener != null) {
                    // A null response still yields an empty list, so listeners never receive null.
                    StickerList result = object == null ? new StickerList()
                            : object.stickers;
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError(int errorCode, Exception ex) {
                if (listener != null) {
                    listener.onError(errorCode, ex);
                }
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    public void requestStickers(int orderType, boolean refresh, Class<StickerListParser> clazz,
                                ResourceCallback2<StickerListParser> listener){
        ResourceLoader<StickerListParser> loader = new ResourceLoader<StickerListParser>(clazz);
        // Placeholders are filled in template order: new flag 0, country, locale, app version name
        // and Android release.
        String url = String.format(getUrlFormat(), 0, DialogUtils.getCountry(),
                DialogUtils.getLocaleString(),
                DialogUtils.getVersionName(TheApplication.getAppContext()),
                Build.VERSION.RELEASE);
        // 2 overwrites the cached response, 1 allows reading it
        int kind = refresh ? 2 : 1;
        loader.setListener(listener).setCacheFile(resolveFile(kind))
                .setAssetPath(getAssetPath())
                .setCacheKey(getCacheKey()).setKind(kind)
                .loadResource(url, orderType);
    }

    public static void markDownloaded(StickerInfo info, String path){
        if(info == null)
            return;
        // State 2 is the value refreshArchiveState treats as ready, so the pack counts as present
        // without a new check.
        info.archieveState = 2;
        info.archivesPath = path;
        StickerResourceManager.getInstance().addStickerResource(info);

        // The package name is stored under the action string itself as the extra key, alongside
        // the sending process name.
        Intent notifyIntent = new Intent("ACTION_STICKER_DOWNLOADED");
        notifyIntent.putExtra("ACTION_STICKER_DOWNLOADED", info.packageName);
        notifyIntent.putExtra("EXTRA_PROC_NAME", RuntimeCheck.getProcessName());
        TheApplication.getAppContext().sendBroadcast(notifyIntent);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void markInitialized() {
        initialized = true;
    }

    public void processResponse(StickerListParser stickerResponse) {
        if(updating.get())
            return;
        updating.set(true);

        //tag信息预处理
        // 1.为了保证有"新"标签显示 stickers和tags的对应规则为
        // tags必须对应tagId为3的tag
        // stickers必须包含这个tag对应所有的sticker
        if (stickerResponse != null && stickerResponse.stickers.size() > 0 && stickerResponse.tags.size() > 0) {
            long nCur = System.currentTimeMillis();
            //用于匹配
            SparseArray<StickerInfo> matchedSticker = new SparseArray<>();
            for (StickerInfo info : stickerResponse.stickers) {
                // Keys are the hash of the sticker id, so tag packages are matched against ids; a
                // later sticker with the same key replaces an earlier one.
                matchedSticker.put(info.id.hashCode(), info);
            }

            //获取id为3的tag
            StickerTagInfo refinedTagInfo = null;
            for (StickerTagInfo tagInfo : stickerResponse.tags) {
                // There is no break, so if several tags have id 3 the last one wins.
                if (3 == tagInfo.id) {
                    refinedTagInfo = tagInfo;
                }
            }

            if (refinedTagInfo != null) {
                //确保STickers和tags对应该tag保持一致
                ArrayList<StickerInfo> stickerInfos = new ArrayList<>();

                // The result keeps the tag's package order and skips packages with no matching
                // sticker.
                for (String tagPackage : refinedTagInfo.packages) {
                    StickerInfo info = matchedSticker.get(tagPackage.hashCode());
                    if (info != null) {
                        stickerInfos.add(info);
                    }
                }

                StickerListResponse stickerListResponse = new StickerListResponse(stickerInfos,
                        refinedTagInfo.packages);

                SnsResponseCache<StickerListResponse> cacheStickers =
                        new SnsResponseCache<>(StickerListResponse.class);

                StickerListResponse oldListResponse = (StickerListResponse) cacheStickers.load();

                // The red dot is raised only on a count change: 5 cached and 6 new sets it, while
                // 6 and 6 with different packs does not, and an empty new list never sets it.
                if (stickerListResponse.stickers.size() > 0 &&
                        (oldListResponse == null || oldListResponse.stickers == null ||
                                oldListResponse.stickers.size() != stickerListResponse.stickers.size())) {
                    AppLog.verbose("[Decoration] sticker list deco set red dot");
                    AppPreferences.getInstance().setSkinStickerTabShowRedDot(true);
                    EventBus.getDefault().post(new RetouchStickerUtils());
                }
                // Saved every time, so the next comparison is made against this response.
                cacheStickers.save(stickerListResponse);
                long nEnd = System.currentTimeMillis();
            }
        }
        // Cleared at the end so the next response can be processed.
        updating.set(false);
    }
}
