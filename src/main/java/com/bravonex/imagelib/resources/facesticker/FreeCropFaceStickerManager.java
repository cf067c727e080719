/*
 * Manages a separate downloaded-sticker list for free crop, stored through ResourceCacheBase under
 * free_crop_face_sticker_downloaded_list_file. getResourceList parses that file lazily and keeps
 * entries whose logoUrl names an existing local file. getFirst and findById only read the list
 * already loaded, so they return null until getResourceList has filled it. As in
 * FaceStickerManager, add and delete reach the base class through addDownloaded and
 * removeDownloaded.
 */
package com.bravonex.imagelib.resources.facesticker;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCacheBase;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FreeCropFaceStickerManager extends ResourceCacheBase<FaceStickerInfo> {
    /**
     * Lazily created singleton; release clears it so the next getInstance builds a new one.
     */
    private static FreeCropFaceStickerManager instance = null;

    @Override
    public boolean deleteResource(BaseResourcesInfo info) {
        // The delete and add overrides call the base class through the named helpers, as in
        // FaceStickerManager.
        return removeDownloaded((FaceStickerInfo) info);
    }

    @Override
    protected boolean isResourceReady(BaseResourcesInfo info, boolean check) {
        return isStickerReady((FaceStickerInfo) info, check);
    }

    @Override
    public boolean addResource(BaseResourcesInfo info) {
        return addDownloaded((FaceStickerInfo) info);
    }

    @Override
    protected String getResourcePath(BaseResourcesInfo info) {
        return getStickerDir((FaceStickerInfo) info);
    }

    public static FreeCropFaceStickerManager getInstance() {
        if (instance == null) {
            synchronized (FreeCropFaceStickerManager.class) {
                if (instance == null) {
                    instance = new FreeCropFaceStickerManager();
                }
            }
        }
        return instance;
    }

    private FreeCropFaceStickerManager() {
        super("free_crop_face_sticker_downloaded_list_file");
    }

    /**
     * Same double-checked load as FaceStickerManager, but an entry is kept only when logoUrl is a
     * path to an existing file, e.g. an entry with a null logoUrl or one pointing at a deleted
     * file is dropped. Returns null when the cache file is absent or empty or its json fails to
     * parse.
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
                        AppLog.verbose("Face sticker list :" + list.size());
                        for (FaceStickerInfo faceInfo : list) {

                            if (faceInfo.logoUrl != null && new File(faceInfo.logoUrl).exists()) {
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
     * Returns the first loaded entry without triggering a load.
     */
    public FaceStickerInfo getFirst() {
        if (items != null && items.size() > 0) {
            return items.get(0);
        }
        return null;
    }

    /**
     * Matches by comparing each string id with the decimal form of wowID, e.g. 1025 matches id
     * "1025" but not "01025"; the first match wins, and null is returned when nothing matches or
     * the list is not loaded.
     */
    public FaceStickerInfo findById(int wowID) {
        if (items != null && items.size() > 0) {
            for (FaceStickerInfo info : items) {
                if (info.id.equals(String.valueOf(wowID)))
                    return info;
            }
        }
        return null;
    }

    /**
     * Calls the base addResource directly; the addResource override above routes here, so the base
     * behaviour is kept.
     */
    public boolean addDownloaded(FaceStickerInfo info) {
        return super.addResource(info);
    }

    public boolean removeDownloaded(FaceStickerInfo info) {
        return super.deleteResource(info);
    }

    @Override
    protected String getCacheKey() {
        return null;
    }

    @Override
    protected String getUrlFormat() {
        return null;
    }

    @Override
    protected String getAssetPath() {
        return null;
    }

    @Override
    public void loadDefaults() {

    }

    protected String getStickerDir(FaceStickerInfo info) {
        return null;
    }

    protected boolean isStickerReady(FaceStickerInfo info, boolean check) {
        return false;
    }

    @Override
    public File resolveFile(int id) {
        return null;
    }

    public void release() {
        instance = null;
    }
}
