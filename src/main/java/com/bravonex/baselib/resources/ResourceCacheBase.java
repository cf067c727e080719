/*
 * Keeps a file-backed list of resources and offers a paged list fetch and a download step. The
 * constructor resolves a private app file named by cacheName; only when that file did not exist
 * does it create it and call loadDefaults. addResource and removeResource change the shared items
 * list under the instance lock and rewrite the whole list as JSON after each change, and
 * deleteResource also removes the archive on an IO thread. Subclasses supply the URL format, asset
 * and cache names, and the readiness and path rules.
 */
package com.bravonex.baselib.resources;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public abstract class ResourceCacheBase<T extends BaseResourcesInfo> implements ResourceCollection<BaseResourcesInfo> {

    protected volatile LinkedList<T> items = null;
    private File cacheFile;

    protected ResourceCacheBase(String cacheName) {
        cacheFile = TheApplication.getApplication().getFileStreamPath(cacheName);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadDefaults();
        }
    }

    public <E extends ResourceJsonListener> void fetchResources(int kind, int pageNum, int pageSize, boolean forceOnline, Class<E> type, ResourceCallback2<E> callback) {
        ResourceLoader<E> loader = new ResourceLoader<>(type);
        // The URL format receives, in order, 1 or 0 for forceOnline, the page number, the page
        // size, a fixed 0 and the UI language.
        String url = String.format(getUrlFormat(), forceOnline ? 1 : 0, pageNum, pageSize, 0, DialogUtils.getLanguage());

        // forceOnline picks file 2 and loader kind 2, otherwise 1. The kind also suffixes the
        // loader's timestamp key, so the two lists keep separate cache files and expiry times.
        loader.setListener(callback)
                .setCacheFile(resolveFile(forceOnline ? 2 : 1))
                .setAssetPath(getAssetPath())
                .setCacheKey(getCacheKey())
                .setKind(forceOnline ? 2 : 1)
                .loadResource(url, kind);
    }

    protected abstract String getUrlFormat();

    protected abstract String getAssetPath();

    protected abstract String getCacheKey();

    public abstract File resolveFile(int kind);

    protected abstract void loadDefaults();

    protected abstract LinkedList<T> getResourceList();

    protected abstract boolean isResourceReady(BaseResourcesInfo resource, boolean strict);

    protected abstract String getResourcePath(BaseResourcesInfo resource);

    public void downloadResource(T resource, FragmentManager fm, ResourceCallback2<String> callback) {

        // When the strict readiness check passes, the callback, if any, gets the path at once and
        // no dialog is shown.
        if (isResourceReady(resource, true)) {
            if (callback != null) {
                callback.onSuccess(getResourcePath(resource));
            }
            return;
        }

        // The download dialog's listener calls the callback without a null check, so the callback
        // must be non-null on this path.
        ResourceFileUtils.showDownloadDialog(resource.archivesUrl, getResourcePath(resource), resource.packageName, fm, callback);
    }

    public File getCacheFile() {
        return cacheFile;
    }


    /**
     * A resource already present by equals returns true without touching downLoadTime or the file.
     * A new one is stamped with the current time and put at the head, so the list stays newest
     * first, and then the whole list is written. If the write throws, the error is ignored and the
     * item stays in memory.
     */
    public boolean addResource(BaseResourcesInfo resource) {
        if (resource == null) return false;

        synchronized (this) {
            if (items == null) {
                items = new LinkedList<>();
            }
            if (items.contains(resource)) {
                return true;
            }

            resource.downLoadTime = System.currentTimeMillis();
            items.add(0, (T) resource);
            try {
                String json = new Gson().toJson(items);
                AppLog.verbose(items.size() + "");
                StoragePaths.writeText(json, getCacheFile(), "UTF-8");
            } catch (Throwable e) {

            }
        }
        return true;
    }

    /** Takes the item out of the list and keeps its files. */
    public boolean removeResource(BaseResourcesInfo resource) {
        return removeResource(resource, false);
    }

    public boolean deleteResource(BaseResourcesInfo resource) {

        return removeResource(resource, true);
    }


    /**
     * Returns whether the item was in the list, and the file is rewritten only in that case. With
     * delete set, archive removal runs on the IO scheduler when the item was removed or its
     * archivesPath file still exists, so an archive left from an earlier plain removal is still
     * cleared. Deletion errors are only logged and never change the result.
     */
    @Override
    public boolean removeResource(BaseResourcesInfo resource, boolean delete) {
        if (resource == null) return false;

        synchronized (this) {
            if (items == null) {
                items = new LinkedList<>();
            }
            boolean result = items.remove(resource);
            if (result) {
                try {
                    String json = new Gson().toJson(items);
                    AppLog.verbose(items.size() + "");
                    StoragePaths.writeText(json, getCacheFile(), "UTF-8");
                } catch (Throwable e) {
                    CrashlyticsUtils.logException(e);
                }
            }

            if (delete) {
                File file = null;
                if (!TextUtils.isEmpty(resource.archivesPath)) {
                    file = new File(resource.archivesPath);
                }

                if (result || (file != null && file.exists())) {
                    Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter emitter) throws Exception {
                            deleteResourceFiles(resource, emitter);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).
                            subscribe(new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    CrashlyticsUtils.logException(e);
                                }
                            });
                }
            }
            return result;
        }
    }

    private static void deleteResourceFiles(BaseResourcesInfo resource, CompletableEmitter e) throws Exception {
        ResourceFileUtils.deleteArchive(resource);
        e.onComplete();
    }

    /**
     * Checks getResourceList rather than items, so the answer follows what the subclass returns
     * there; null gives false.
     */
    public boolean containsResource(T resource) {
        return getResourceList() != null && getResourceList().contains(resource);
    }

}
