/*
 * Singleton cache for downloaded background packages. It persists the installed list as JSON,
 * requests the remote list, and mirrors inserts and deletes to other processes of the app by
 * broadcast. Requests go through requestList, which cancels the held loader and formats one of the
 * two URL templates from BackgroundPaths. Results arrive as BackgroundListResponse and are
 * unwrapped to its list. The unlocked-package set is static, loaded lazily from a private file and
 * rewritten in full on each unlock.
 */
package com.bravonex.app.resources.bg;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.ResourceCacheBase;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.resources.ResourceLoader;
import com.bravonex.baselib.resources.ValueCallback;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundResourcesManager extends ResourceCacheBase<BackgroundResourcesInfo> {
    /**
     * Only set and read through the accessors; nothing in this class fills it.
     */
    private BackgroundResourcesList cachedList;

    /**
     * An empty set means not yet loaded, so getUnlockedPackages reads the file again whenever the
     * set is empty, including after an earlier load that found nothing.
     */
    private static HashSet<String> unlockedPackages = new HashSet<>();

    private ResourceLoader loader;
    private static BackgroundResourcesManager instance;
    public static boolean useNewUrl = true;

    private BackgroundResourcesManager() {
        super("background_downloaded_list_file");
    }

    @Override
    protected String getResourcePath(BaseResourcesInfo info) {
        return BackgroundPaths.getPackageDir(((BackgroundResourcesInfo) info).packageName);
    }

    @Override
    protected boolean isResourceReady(BaseResourcesInfo resource, boolean strict) {
        // Each readiness check also stores the computed archive state on the passed object, and
        // only state 2 counts as ready.
        BackgroundResourcesInfo info = (BackgroundResourcesInfo) resource;
        info.archieveState = BackgroundPaths.checkArchiveState(info.versionCode,
                getResourcePath(info), info.archivesContent);
        return (info.archieveState == 2);
    }

    @Override
    protected String getCacheKey() {
        return "background_check_cycle";
    }

    @Override
    protected String getAssetPath() {
        return "background";
    }

    /**
     * Created on the first call, with the class lock keeping two threads from both constructing
     * it.
     */
    public static BackgroundResourcesManager getInstance() {
        if (instance == null) {
            synchronized (BackgroundResourcesManager.class) {
                if (instance == null) {
                    instance = new BackgroundResourcesManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the static instance, so the next getInstance call builds a new manager.
     */
    public void resetInstance() {
        instance = null;
    }

    @Override
    public boolean addResource(BaseResourcesInfo info) {
        return insertAndNotify((BackgroundResourcesInfo) info, true);
    }

    /**
     * needBroadcast is true for local calls and false when replaying a broadcast from another
     * process, which keeps the event from bouncing back and forth. The sender's process name is
     * attached so that receivers skip their own broadcasts, and setPackage limits delivery to this
     * app.
     */
    private boolean insertAndNotify(BackgroundResourcesInfo info, boolean needBroadcast) {
        // notify other process
        if (needBroadcast) {
            Intent i = new Intent();
            i.setAction("com.bravonex.resources.bg.insert");
            i.setPackage(TheApplication.getAppContext().getPackageName());
            i.putExtra("extra_process_name", RuntimeCheck.getProcessName());
            i.putExtra("extra_res_info", info);
            TheApplication.getAppContext().sendBroadcast(i);
        }
        return super.addResource(info);
    }

    @Override
    public boolean deleteResource(BaseResourcesInfo info) {
        return deleteAndNotify((BackgroundResourcesInfo) info, true);
    }

    private boolean deleteAndNotify(BackgroundResourcesInfo info, boolean needBroadcast) {
        // notify other process
        if (needBroadcast) {
            Intent i = new Intent();
            i.setAction("com.bravonex.resources.bg.delete");
            i.setPackage(TheApplication.getAppContext().getPackageName());
            i.putExtra("extra_res_info", info);
            i.putExtra("extra_process_name", RuntimeCheck.getProcessName());
            TheApplication.getAppContext().sendBroadcast(i);
        }
        return super.deleteResource(info);
    }

    /**
     * Parses the bundled "background" asset and keeps only the packages whose files on disk pass
     * checkArchiveState. It then overwrites the cache file with that subset as JSON. A parse
     * failure returns without writing, and a missing asset does nothing.
     */
    @Override
    public void loadDefaults() {
        String defaultBgList = ResourceFileUtils.readAsset("background");
        if (defaultBgList != null) {
            BackgroundResourcesList bgAll = new BackgroundResourcesList();
            try {
                bgAll.onResult(new JSONObject(defaultBgList), false, true, 1);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            BackgroundResourcesList bgInstalled = new BackgroundResourcesList();
            for (BackgroundResourcesInfo info : bgAll) {
                String dir = BackgroundPaths.getPackageDir(info.packageName);
                if (BackgroundPaths.checkArchiveState(info.versionCode, dir, info.archivesContent)
                        == 2) {
                    bgInstalled.add(info);
                }
            }

            Gson gson = new Gson();
            String result = gson.toJson(bgInstalled);
            AppLog.verbose(bgInstalled.size() + "");
            StoragePaths.writeString(result, getCacheFile(), "UTF-8");
        }
    }

    /**
     * Loads the persisted list once and keeps it in items. An empty or unparseable file returns
     * null and leaves items null, so the next call tries again.
     */
    @Override
    public LinkedList<BackgroundResourcesInfo> getResourceList() {
        if (getCacheFile() == null) {
            return null;
        }
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    // read list
                    String json = StoragePaths.readString(getCacheFile(), "UTF-8");
                    if (TextUtils.isEmpty(json)) {
                        return null;
                    }
                    Gson gson = new Gson();
                    try {
                        items = gson.fromJson(json,
                                new TypeToken<LinkedList<BackgroundResourcesInfo>>() {
                                }.getType());
                        AppLog.verbose(items.size() + "");
                    } catch (Exception ex) {
                        return null;
                    }
                }
            }
        }
        return items;
    }

    @Override
    public File resolveFile(int kind) {
        return BackgroundPaths.getInfoFile(kind);
    }

    @Override
    protected String getUrlFormat() {
        // useNewUrl picks the unpaged template, and requestList checks the same flag so that the
        // argument count matches the template.
        if (useNewUrl) {
            return BackgroundPaths.LIST_URL;
        }
        return BackgroundPaths.LIST_URL_PAGED;
    }

    public BackgroundResourcesList getCachedList() {
        return cachedList;
    }

    public void setCachedList(BackgroundResourcesList cachedList) {
        this.cachedList = cachedList;
    }

    @Override
    public void fetchResources(int render, int page, int limit, boolean download,
            Class clazz, final ResourceCallback2 callback) {
        // The passed clazz is not used: the response is always parsed as BackgroundListResponse,
        // and a null response is reported as an empty list.
        requestList(render, page, limit, download, BackgroundListResponse.class,
                new ResourceCallback2<BackgroundListResponse>() {
                    @Override
                    public void onSuccess(BackgroundListResponse t) {
                        if (callback != null) {
                            callback.onSuccess(t == null ? new BackgroundResourcesList() : t.list);
                        }
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        if (callback != null) {
                            callback.onError(code, e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
    }

    public void loadList(int render, int page, int limit, boolean download,
            final ValueCallback<BackgroundResourcesList> callback) {
        // Unlike fetchResources, this drops errors and completion, so callback runs only on
        // success.
        requestList(render, page, limit, download, BackgroundListResponse.class,
                new ResourceCallback2<BackgroundListResponse>() {
                    @Override
                    public void onSuccess(BackgroundListResponse r) {
                        if (callback != null) {
                            callback.onResult(r == null ? new BackgroundResourcesList() : r.list);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(int code, Exception e) {
                    }
                });
    }

    private void requestList(int render, int page, int limit, boolean download,
            Class<BackgroundListResponse> clazz, ResourceCallback2<BackgroundListResponse> callback) {
        // Starting a new request cancels the previous loader, so the manager holds at most one
        // loader at a time.
        if (loader != null) {
            loader.cancel();
        }
        loader = new ResourceLoader<>(clazz);
        String fullUrl;
        if (useNewUrl) {
            // Five arguments fill the unpaged template, and page and limit are ignored in this
            // branch. The paged branch adds them for its two extra %d placeholders. download
            // becomes 1 or 0 for the new flag.
            fullUrl = String.format(getUrlFormat(),
                    download ? 1 : 0,
                    DialogUtils.getCountry(),
                    DialogUtils.getLocaleString(),
                    DialogUtils.getVersionName(TheApplication.getAppContext()),
                    Build.VERSION.RELEASE);
        } else {
            fullUrl = String.format(getUrlFormat(),
                    download ? 1 : 0,
                    DialogUtils.getCountry(),
                    DialogUtils.getLocaleString(),
                    DialogUtils.getVersionName(TheApplication.getAppContext()),
                    Build.VERSION.RELEASE,
                    page,
                    limit);
        }

        // download true uses kind 2 and its cache file, and false uses kind 1.
        int type = download ? 2 : 1;
        loader.setListener(callback).setCacheFile(resolveFile(type)).setAssetPath(getAssetPath())
                .setCacheKey(getCacheKey()).setKind(type).loadResource(fullUrl, render);
    }

    /**
     * Adds the name to the set, loading the set first if it is empty, then writes the whole set
     * back as a JSON array. Unlocking the same name again leaves the set unchanged.
     */
    public static void unlockPackage(String packageName) {
        getUnlockedPackages().add(packageName);
        String json = new Gson().toJson(unlockedPackages);
        StoragePaths.writeString(json,
                TheApplication.getApplication().getFileStreamPath("background_unlock_file"), "UTF-8");
    }

    /**
     * Returns the shared mutable set itself, so callers that add to it change what unlockPackage
     * later writes. If the file content parses to null, a fresh empty set is used.
     */
    public static HashSet<String> getUnlockedPackages() {
        if (unlockedPackages.isEmpty()) {
            File file = TheApplication.getApplication().getFileStreamPath("background_unlock_file");
            if (file != null) {
                String json = StoragePaths.readString(file, "utf-8");
                if (json != null) {
                    unlockedPackages = new Gson().fromJson(json,
                            new TypeToken<HashSet<String>>() {
                            }.getType());
                }
            }
            if (unlockedPackages == null) {
                unlockedPackages = new HashSet<>();
            }
        }
        return unlockedPackages;
    }

    /**
     * Set to true only by markChecked. Nothing here clears it except the new instance built after
     * resetInstance.
     */
    private boolean checked = false;

    public boolean isChecked() {
        return checked;
    }

    public void markChecked() {
        checked = true;
    }

    /**
     * Applies an insert or delete from another process locally without broadcasting it again.
     * Intents from this same process are skipped by comparing process names.
     */
    public void onBroadcastReceived(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("extra_process_name");
        if (RuntimeCheck.getProcessName().equals(from)) {
            return;
        }
        String action = intent.getAction();
        if (action.equals("com.bravonex.resources.bg.insert")) {
            BackgroundResourcesInfo info = intent.getParcelableExtra("extra_res_info");
            insertAndNotify(info, false);

        } else if (action.equals("com.bravonex.resources.bg.delete")) {
            BackgroundResourcesInfo info = intent.getParcelableExtra("extra_res_info");
            deleteAndNotify(info, false);
        }
    }
}
