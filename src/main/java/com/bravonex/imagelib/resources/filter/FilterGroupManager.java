/*
 * Keeps the filter groups as a single cache on top of ResourceCacheBase and points the base
 * class's hooks at FilterFileUtils for paths, readiness checks, the URL template and cache files.
 * Downloaded groups are stored as JSON in the "filter_downloaded_list_file" cache and parsed
 * lazily by getResourceList. Each add or remove sends an in-package broadcast tagged with the
 * current process name. handleBroadcast applies a change coming from another process without
 * sending it again. fetchResources keeps the last fetched list for findGroup, which searches that
 * list, then the built-in groups, then the downloaded list. Unlocked keys live in a static set
 * mirrored to a file.
 */
package com.bravonex.imagelib.resources.filter;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCacheBase;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.resources.ResourceLoader;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.FilterCatalog;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterGroupManager extends ResourceCacheBase{

    /** Ids of the two built-in groups that lead the list, before the catalog's own groups. */
    public static final int SILHOUETTE_GROUP_ID = 24, SKY_GROUP_ID = 23;
    /**
     * Created on the first getInstance call. reset() drops it, so the next call builds a fresh
     * manager and rebuilds the built-in groups.
     */
    private static FilterGroupManager instance;

    /**
     * Only stored and returned through setGroups and getGroups; nothing else in this class reads
     * it.
     */
    private FilterGroupInfo[] groups;
    /**
     * Holds the group list from the last fetch that reached onSuccess. It is null when that fetch
     * returned no result or no group list.
     */
    private FilterGroupList loadedList;
    private ArrayList<FilterGroupInfo> builtinGroups;

    /**
     * Static, so it outlives reset(). An empty set doubles as "not yet loaded" in getUnlockedKeys.
     */
    private static HashSet<String> unlockedKeys = new HashSet<>();

    /**
     * Held in memory only, so every new instance starts unchecked.
     */
    private boolean cycleChecked = false;

    /* 重写基类中与特效相关的操作 @{ */

    @Override
    protected String getUrlFormat() {
        return FilterFileUtils.URL_FORMAT;
    }

    protected String getResourcePath(FilterGroupInfo info) {
        return FilterFileUtils.groupDirectory(info.packageName, info.versionCode);
    }

    @Override
    protected String getResourcePath(BaseResourcesInfo info) {
        return getResourcePath((FilterGroupInfo) info);
    }

    /**
     * needCheck does not change the outcome; every call runs the full directory and file check.
     */
    protected boolean isGroupReady(FilterGroupInfo info, boolean needCheck) {
        return FilterFileUtils.isGroupReady(info);
    }

    @Override
    protected boolean isResourceReady(BaseResourcesInfo info, boolean needCheck) {
        return isGroupReady((FilterGroupInfo) info, needCheck);
    }

    @Override
    public boolean addResource(BaseResourcesInfo info) {
        return addGroup((FilterGroupInfo) info);
    }

    @Override
    public boolean removeResource(BaseResourcesInfo info) {
        return removeGroup((FilterGroupInfo) info);
    }

    @Override
    protected String getCacheKey() {
        return "filter_check_cycle";
    }

    @Override
    protected String getAssetPath() {
        return "filter_info";
    }

    /* @} */

    private FilterGroupManager() {
        // Names the cache file that getResourceList reads and loadDefaults overwrites.
        super("filter_downloaded_list_file");
        builtinGroups = buildBuiltinGroups();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * test stops two threads from each building one.
     */
    public static FilterGroupManager getInstance() {
        if (instance == null) {
            synchronized(FilterGroupManager.class) {
                if (instance == null) {
                    instance = new FilterGroupManager();
                }
            }
        }
        return instance;
    }

    public void reset() {
        instance = null;
    }

    @Override
    public LinkedList<FilterGroupInfo> getResourceList() {
        // Returns null when there is no cache file, when its text is empty, or when Gson fails to
        // parse it. After one successful parse, items is returned directly without reading the
        // file again.
        if(getCacheFile() == null) {
            return null;
        }
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    String content = StoragePaths.readText(getCacheFile(), "UTF-8");
                    if (TextUtils.isEmpty(content)) {
                        return null;
                    }
                    try {
                        Gson gson = new Gson();
                        items = gson.fromJson(content, new TypeToken<LinkedList<FilterGroupInfo>>(){}.getType());
                        AppLog.verbose("" + items.size());
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return items;
    }

    public boolean addGroup(FilterGroupInfo info) {
        return insertGroup(info, true);
    }

    /**
     * setPackage limits delivery to this app's own receivers. The process name lets
     * handleBroadcast skip the sender's own process, since super.addResource already applies the
     * change here.
     */
    private boolean insertGroup(FilterGroupInfo info, boolean broadcast) {
        if(broadcast) {
            Intent intent = new Intent();
            intent.setAction("com.bravonex.resources.filter.insert");
            intent.setPackage(TheApplication.getAppContext().getPackageName());
            intent.putExtra("extra_process_name", RuntimeCheck.getProcessName());
            intent.putExtra("extra_res_info", info);
            TheApplication.getAppContext().sendBroadcast(intent);
        }
        return super.addResource(info);
    }

    public boolean removeGroup(FilterGroupInfo info) {
        return deleteGroup(info, true);
    }

    /**
     * Mirrors insertGroup with the delete action; the local removal is always done by
     * super.removeResource, whether or not a broadcast is sent.
     */
    private boolean deleteGroup(FilterGroupInfo info, boolean broadcast) {
        if(broadcast) {
            Intent intent = new Intent();
            intent.setAction("com.bravonex.resources.filter.delete");
            intent.setPackage(TheApplication.getAppContext().getPackageName());
            intent.putExtra("extra_res_info", info);
            intent.putExtra("extra_process_name", RuntimeCheck.getProcessName());
            TheApplication.getAppContext().sendBroadcast(intent);
        }

        return super.removeResource(info);
    }

    @Override
    public void loadDefaults() {
        String json = ResourceFileUtils.readAsset("filter_info");
        if(json != null) {
            FilterGroupList list = new FilterGroupList();
            try {
                list.onResult(new JSONObject(json), false, true, 1);
            } catch(JSONException e) {
                e.printStackTrace();
                return;
            }

            FilterGroupList downloadList = new FilterGroupList();
            for(FilterGroupInfo group : list) {
                if(FilterFileUtils.isGroupReady(group)) {
                    downloadList.add(group);
                }
            }
            Gson gson = new Gson();
            String listJson = gson.toJson(downloadList);
            AppLog.verbose("" + downloadList.size());
            StoragePaths.writeText(listJson, getCacheFile(), "UTF-8");
        }
    }

    public FilterGroupInfo[] getGroups() {
        return groups;
    }

    public void setGroups(FilterGroupInfo[] groups) {
        this.groups = groups;
    }

    @Override
    public File resolveFile(int kind) {
        return FilterFileUtils.infoFile(kind);
    }

    /**
     * The type argument is not used; results always come through FilterGroupLoader. The listener
     * receives an empty FilterGroupList rather than null. loadedList is updated only after
     * listener.onSuccess returns, so a findGroup call made inside that callback still sees the
     * previous list.
     */
    @Override
    public void fetchResources(final int networkMode, final int page, final int pageSize, final boolean isNew,
            final Class type, final ResourceCallback2 listener) {
        loadGroups(networkMode, page, pageSize, isNew, FilterGroupLoader.class, new ResourceCallback2<FilterGroupLoader>() {

            @Override
            public void onSuccess(FilterGroupLoader result) {
                if (listener != null) {
                    if (result != null && result.groupList != null) {
                        listener.onSuccess(result.groupList);
                    } else {
                        listener.onSuccess(new FilterGroupList());
                    }
                }
                if (result != null) {
                    FilterGroupManager.this.loadedList = result.groupList;
                }
                else {
                    FilterGroupManager.this.loadedList = null;
                }
            }

            @Override
            public void onError(int error, Exception e) {
                if (listener != null) {
                    listener.onError(error, e);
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

    private void loadGroups(final int networkMode, final int page, final int pageSize, final boolean isNew,
            final Class<FilterGroupLoader> loaderType,
            final ResourceCallback2<FilterGroupLoader> listener) {
        ResourceLoader loader = new ResourceLoader(loaderType);
        // String.format fills the five placeholders in order and ignores the extra page and
        // pageSize arguments.
        String url = String.format(getUrlFormat(), isNew ? 1 : 0, DialogUtils.getCountry(),
                DialogUtils.getLocaleString(), com.bravonex.baselib.common.AppVersion.getVersionName(),
                Build.VERSION.RELEASE, page, pageSize);
        // Chooses the cache file and loader kind: isNew gives 2 (file "filter_info2"), otherwise
        // 1.
        int kind = isNew ? 2 : 1;
        loader.setListener(listener)
                .setCacheFile(resolveFile(kind))
                .setAssetPath(getAssetPath()).setCacheKey(getCacheKey())
                .setKind(kind).loadResource(url, networkMode);
    }

    /**
     * Rewrites the whole set to disk on every call. The set is loaded through getUnlockedKeys()
     * first, so the keys already on disk are kept.
     */
    public static void markUnlocked(String key){
        getUnlockedKeys().add(key);
        Gson gson = new Gson();
        String content = gson.toJson(unlockedKeys);
        StoragePaths.writeText(content, TheApplication.getApplication().getFileStreamPath("filter_unlock_file"), "UTF-8");
    }

    /**
     * Reads the file only while the set is empty, so a saved empty set is read again on every
     * call. If Gson yields null, for example from empty file text, a new empty set is used
     * instead.
     */
    public static HashSet<String> getUnlockedKeys(){
        if (FilterGroupManager.unlockedKeys.isEmpty()){
            File file = TheApplication.getApplication().getFileStreamPath("filter_unlock_file");
            if (file != null){
                String content = StoragePaths.readText(file, "utf-8");
                if(content != null){
                    Gson gson = new Gson();
                    unlockedKeys = gson.fromJson(content, new TypeToken<HashSet<String>>(){}.getType());
                }
            }

            if (unlockedKeys == null){
                unlockedKeys = new HashSet<>();
            }
        }
        return unlockedKeys;
    }

    public boolean isCycleChecked() {
        return cycleChecked;
    }

    public void markCycleChecked() {
        cycleChecked = true;
    }

    /**
     * Intents from this same process are ignored because the sender already changed its own copy.
     * The replay passes broadcast=false so receiving a change never sends it out again.
     */
    public void handleBroadcast(Intent intent) {
        if(intent == null) {
            return;
        }

        String tag = intent.getStringExtra("extra_process_name");
        if(RuntimeCheck.getProcessName().equals(tag)) {
            return;
        }

        String action = intent.getAction();
        if(action.equals("com.bravonex.resources.filter.insert")) {
            FilterGroupInfo info = intent.getParcelableExtra("extra_res_info");
            insertGroup(info, false);
        } else if(action.equals("com.bravonex.resources.filter.delete")) {
            FilterGroupInfo info = intent.getParcelableExtra("extra_res_info");
            deleteGroup(info, false);
        }
    }

    /**
     * The search order is the fetched list, then built-in groups, then the downloaded list; the
     * first match wins. Built-in and downloaded ids are compared case-sensitively.
     */
    public FilterGroupInfo findGroup(String id) {
        FilterGroupInfo group = null;
        if(loadedList != null) {
            group = loadedList.findGroupById(id);
        }

        if(group == null) {
            if(builtinGroups != null && builtinGroups.size() > 0) {
                for(FilterGroupInfo iter : builtinGroups) {
                    if(iter != null && iter.id != null && iter.id.equals(id)) {
                        group = iter;
                        break;
                    }
                }
            }
        }

        if(group == null) {
            if( getResourceList() != null ) {
                for(FilterGroupInfo iter : getResourceList()) {
                    if(iter != null && iter.id != null && iter.id.equals(id)) {
                        group = iter;
                        break;
                    }
                }
            }
        }

        // A cloud group with no filter infos yet gets them loaded from its files once. They are
        // stored on the group, so later lookups skip the load.
        if(group != null && group.isCloudData() && group.getFilterInfoCount() <= 0) {
            IFilterInfo infos[] = FilterFileUtils.loadInfos(group);
            group.setFilterInfoArray(infos);
        }
        return group;
    }

    private ArrayList<FilterGroupInfo> buildBuiltinGroups() {
        FilterCatalog catalog = new FilterCatalog();
        ArrayList<FilterGroupInfo> list = catalog.getGroupList();
        // Inserting at index 0 and then index 1 puts silhouette first and sky second, ahead of the
        // catalog's own groups.
        list.add(0, new FilterGroupInfo(R.string.filter_silhouette_name,
                R.drawable.thumb_silhouette, R.color.silhouette_filter_color,
                FilterCatalog.createSilhouetteFilters(), SILHOUETTE_GROUP_ID));
        list.add(1, new FilterGroupInfo(R.string.filter_sky_name,
                R.drawable.thumb_sky_filter, R.color.sky_filter_color,
                FilterCatalog.createSkyFilters(), SKY_GROUP_ID));
        return list;
    }
}
