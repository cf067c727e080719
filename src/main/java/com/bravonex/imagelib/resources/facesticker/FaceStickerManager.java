/*
 * Manages the downloaded face sticker list on top of ResourceCacheBase, backed by
 * face_sticker_downloaded_list_file, and downloads packages into the folders FaceStickerHelper
 * defines. getResourceList parses the cache file lazily and keeps only stickers present on disk
 * that are not built-in local stickers. Separately, the constructor seeds an activity-list file
 * from the bundled asset the first time it runs. The manager also holds the sticker activities set
 * through setActs and the act chosen by findActByWowId, whose fields the getters return.
 */
package com.bravonex.imagelib.resources.facesticker;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCacheBase;
import com.bravonex.baselib.resources.ResourceCallback;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.resources.ResourceUnzipper;
import com.bravonex.baselib.sns.data.response.CameraStickerAct;
import com.bravonex.baselib.sns.data.response.CameraStickerModel;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.face.DefaultFaceStickerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceStickerManager extends ResourceCacheBase<FaceStickerInfo> {
    /**
     * Lazily created singleton; release clears it so the next getInstance builds a fresh manager.
     */
    private static FaceStickerManager instance = null;
    /**
     * Activities replaced as a whole by setActs and searched in order by findActByWowId.
     */
    private List<CameraStickerAct> acts;
    /**
     * Starts as an empty act so the getters can read fields before any search; findActByWowId sets
     * it to null on a miss, and the getters then return their defaults.
     */
    private SelectedAct mSelected = new SelectedAct();

    @Override
    public boolean deleteResource(BaseResourcesInfo info) {
        // deleteResource routes to removeDownloaded, which calls super.deleteResource, so the base
        // behaviour is kept while callers go through the named helpers.
        return removeDownloaded((FaceStickerInfo) info);
    }

    @Override
    protected boolean isResourceReady(BaseResourcesInfo info, boolean check) {
        return isStickerReady((FaceStickerInfo) info, check);
    }

    @Override
    public boolean addResource(BaseResourcesInfo info) {
        // addResource routes to addDownloaded, which calls super.addResource; renaming either
        // pair without the other would loop or invert the base behaviour.
        return addDownloaded((FaceStickerInfo) info);
    }

    @Override
    protected String getResourcePath(BaseResourcesInfo info) {
        return getStickerDir((FaceStickerInfo) info);
    }

    public static FaceStickerManager getInstance() {
        if (instance == null) {
            synchronized (FaceStickerManager.class) {
                if (instance == null) {
                    instance = new FaceStickerManager();
                }
            }
        }
        return instance;
    }

    /**
     * The activity-list file is created empty and then filled from the asset; if writeDefaultList
     * writes nothing, the empty file stays and seeding is skipped on later constructions because
     * the file now exists.
     */
    private FaceStickerManager() {
        super("face_sticker_downloaded_list_file");
        File cache = TheApplication.getApplication().getFileStreamPath(
                FaceStickerActivityList.ACTIVITY_LIST_KEY);
        if (!cache.exists()) {
            try {
                cache.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            writeDefaultList();
        }
    }

    // Seeds the cache file from the bundled sticker list.
    private void writeDefaultList() {
        FaceStickerActivityList list = new FaceStickerActivityList();
        String listRaw = ResourceFileUtils.readAsset("face_sticker_info");

        try {
            JSONObject s = new JSONObject(listRaw);
            list.onResult(s, false, true, 1);

            // An asset that yields no entries writes nothing, leaving the file as the constructor
            // created it.
            if (list.size() == 0) {
                return;
            }

            Gson gson = new Gson();
            String v = gson.toJson(list);
            File cacheFile = TheApplication.getApplication().getFileStreamPath(
                    FaceStickerActivityList.ACTIVITY_LIST_KEY);

            if (!cacheFile.exists()) {
                try {
                    cacheFile.createNewFile();
                } catch (IOException ignore) {
                }
            }

            // Any exception, including bad asset json, is ignored here.
            StoragePaths.writeString(v, cacheFile, "UTF-8");

        } catch (Exception ignore) {
        }
    }

    /**
     * Double-checked lazy load: the cache file is parsed only while items is null or empty, so an
     * emptied list is re-read on the next call. Returns null when the cache file is absent or
     * empty or fails to parse, and keeps an entry only if isStickerReady(info, false) passes and
     * its id is not a built-in local sticker.
     */
    @Override
    public LinkedList<FaceStickerInfo> getResourceList() {
        File cacheFile = getCacheFile();
        if (cacheFile == null)
            return null;

        if (items == null || items.size() == 0) {
            synchronized (this) {
                if (items == null || items.size() == 0) {
                    String content = StoragePaths.readText(getCacheFile(), "UTF-8");
                    if (TextUtils.isEmpty(content)) {
                        return null;
                    }

                    List<FaceStickerInfo> list = null;

                    try {
                        Gson gson = new Gson();
                        list = gson.fromJson(content, new TypeToken<LinkedList<FaceStickerInfo>>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (list != null) {
                        items = new LinkedList<FaceStickerInfo>();
                        AppLog.verbose("" + list.size());
                        for (FaceStickerInfo faceInfo : list) {
                            if (faceInfo != null && FaceStickerHelper.isStickerReady(faceInfo, false)
                                    && !DefaultFaceStickerHelper.isLocalSticker(faceInfo.id)) {
                                items.add(faceInfo);
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Copies the given acts into the manager's own list, so later changes to the caller's list do
     * not reach it.
     */
    public void setActs(List<CameraStickerAct> acts) {
        if (this.acts == null)
            this.acts = new ArrayList<CameraStickerAct>();
        else
            this.acts.clear();

        this.acts.addAll(acts);
    }

    /**
     * Maps sticker id to info for each loaded sticker with timeLimit 1; returns an empty map, not
     * null, when nothing is loaded.
     */
    public HashMap<String, FaceStickerInfo> getTimeLimitedStickers() {
        HashMap<String, FaceStickerInfo> stickers = new HashMap<String, FaceStickerInfo>();
        LinkedList<FaceStickerInfo> stickerList = getResourceList();
        if (stickerList != null) {
            Iterator iterator = stickerList.iterator();
            while (iterator.hasNext()) {
                FaceStickerInfo sticker = (FaceStickerInfo) iterator.next();
                if (sticker == null)
                    continue;

                if (sticker.timeLimit == 1) {
                    stickers.put(sticker.id, sticker);
                }
            }
        }

        return stickers;
    }

    /**
     * Returns at once when the new list is null or empty, so an empty server response removes no
     * stickers.
     */
    public void removeTimeLimited(List<CameraStickerModel> newStickers) {
        if (newStickers == null || newStickers.isEmpty())
            return;

        HashMap<String, FaceStickerInfo> currentStickers = getTimeLimitedStickers();
        if (currentStickers == null || currentStickers.isEmpty())
            return;

        // Time-limited stickers still offered in the new list are kept; every one left in the map
        // afterwards is passed to removeDownloaded, which calls the base delete.
        for (CameraStickerModel model : newStickers) {
            // E.g. current time-limited ids {a, b} and a new list offering a with timeLimit 1
            // leave only b to remove; if a is offered with any other timeLimit, it is removed too.
            if (model.timeLimit == 1 && currentStickers.containsKey(model.identifier)) {
                currentStickers.remove(model.identifier);
            }
        }

        for (FaceStickerInfo sticker : currentStickers.values()) {
            removeDownloaded(sticker);
        }
    }

    public boolean addDownloaded(FaceStickerInfo info) {
        return super.addResource(info);
    }

    public boolean removeDownloaded(FaceStickerInfo info) {
        return super.deleteResource(info);
    }

    @Override
    public void loadDefaults() {
        String json = ResourceFileUtils.readAsset("face_sticker_info");

        if (json != null) {
            FaceStickerList list = new FaceStickerList();
            try {
                list.onResult(new JSONObject(json), false, true, 1);
                FaceStickerList rList = new FaceStickerList();
                for (FaceStickerInfo info : list) {
                    if (FaceStickerHelper.isStickerReady(info, false))
                        rList.add(info);
                }

                Gson gson = new Gson();
                String v = gson.toJson(rList);

                StoragePaths.writeString(v, getCacheFile(), "UTF-8");

            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected String getCacheKey() {
        return "facesticker_check_cycle";
    }

    @Override
    protected String getUrlFormat() {
        // Appends the platform and the app version code after the list URL's placeholders.
        return FaceStickerHelper.listUrl + "&platform=android&version="
                + AppVersion.getVersionCode();
    }

    @Override
    protected String getAssetPath() {
        return "face_sticker_info";
    }

    protected String getStickerDir(FaceStickerInfo info) {
        return FaceStickerHelper.getStickerDir(info.packageName);
    }

    protected boolean isStickerReady(FaceStickerInfo info, boolean check) {
        return FaceStickerHelper.isStickerReady(info, check);
    }

    /**
     * With check true, readiness includes frame validation, which may delete a broken package
     * first, and a ready sticker hands its folder straight to the callback. Otherwise the archive
     * is downloaded and unzipped into the package folder, unless that folder resolves outside
     * rootDir, in which case the method returns without calling the callback.
     */
    public void downloadSticker(final FaceStickerInfo sticker,
                                final FragmentManager fm,
                                final ResourceCallback<String> callback) {
        if (isStickerReady(sticker, true)) {
            if (callback != null) {
                callback.onSuccess(getStickerDir(sticker));
            }

        } else {
            String dir = getStickerDir(sticker);
            if (!isInsideStickerRoot(dir)) {
                return;
            }
            ResourceUnzipper.downloadAndUnzip(sticker.archivesUrl,
                    dir, sticker.packageName, callback);
        }
    }

    /**
     * Same canonical-path test as FaceStickerHelper.isInsideRootDir, including the separator that
     * blocks sibling-prefix matches.
     */
    private static boolean isInsideStickerRoot(String dir) {
        try {
            String root = new File(FaceStickerHelper.rootDir).getCanonicalPath() + File.separator;
            return new File(dir).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public File resolveFile(int id) {
        return FaceStickerHelper.getStickerFile(id);
    }

    public void release() {
        instance = null;
    }

    public boolean findActByWowId(String wowId) {
        // The selection is cleared first, so a failed search leaves the getters returning
        // defaults. Acts are scanned in order and the first one listing wowId wins, e.g. acts A
        // {5} and B {5, 7} with wowId 5 select A.
        mSelected = null;
        if (TextUtils.isEmpty(wowId))
            return false;

        if (acts == null || acts.size() == 0)
            return false;

        for (CameraStickerAct act : acts) {
            List<String> ids = act.wow_ids;
            int count = ids.size();
            // An act with no ids is skipped and the search moves on to the acts after it.
            if (count == 0)
                continue;

            for (int i = 0; i < count; i++) {
                if (wowId.equals(ids.get(i))) {
                    mSelected = new SelectedAct();
                    mSelected.act = act;
                    mSelected.actId = act.id;
                    return true;
                }
            }
        }

        return false;
    }

    public String getGiftIcon() {
        if (mSelected == null)
            return "";

        return mSelected.act.gift_icon;
    }

    public String getTitle() {
        if (mSelected == null)
            return "";

        return mSelected.act.title;
    }

    public String getMd() {
        if (mSelected == null)
            return "";

        return mSelected.act.md;
    }

    public String getSelectedId() {
        // Returns "0" when nothing is selected, whereas the other getters return an empty string.
        if (mSelected == null)
            return "0";
        return mSelected.actId;
    }

    /**
     * Pairs the matched act with its id; actId is copied from act.id when findActByWowId finds a
     * match.
     */
    static class SelectedAct {
        String actId;
        CameraStickerAct act = new CameraStickerAct();

        public SelectedAct() {
        }
    }
}
