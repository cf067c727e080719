/*
 * Fetches the in-app material store listing and exposes it as an RxJava stream. loadInfoList wraps
 * emitInfoList, which asks the singleton's fetchInfoList for the offline-kind listing.
 * fetchInfoList delegates to requestInfoList with a ResourceInfoParser and passes on the parser's
 * ResourceCollection. requestInfoList fills the store URL template and configures a ResourceLoader
 * with a per-kind cache file, an asset path and a check-cycle key. The flattened resource list
 * becomes the observable's single item, or an error if it is empty or the load fails.
 */
package com.bravonex.app.resources;

import android.os.Build;
import android.util.Log;

import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.List;

public class InAppMaterialLoader {
    private static class MaterialLoaderHolder {
        static final InAppMaterialLoader instance = new InAppMaterialLoader();
    }

    public static InAppMaterialLoader getInstance() {
        return MaterialLoaderHolder.instance;
    }

    /**
     * The kind is appended to the file name, so kind 1 and kind 2 listings are cached in separate
     * files, such as "inappmaterial_info2".
     */
    protected File getInfoCacheFile(int kind) {
        return TheApplication.getApplication().getFileStreamPath("inappmaterial_info" + kind);
    }

    protected String getInfoUrlFormat() {
        return StoreUrl.storeUrl;
    }

    /**
     * Adapts the parser callback to one that carries the parsed ResourceCollection; with a null
     * callback every event is a no-op.
     */
    public void fetchInfoList(int type, boolean isOffline, final ResourceCallback2<ResourceCollection> callback) {
        requestInfoList(type, isOffline, ResourceInfoParser.class, new ResourceCallback2<ResourceInfoParser>() {
            @Override
            public void onSuccess(ResourceInfoParser tResult) {
                if (callback == null) {
                    return;
                }

                callback.onSuccess(tResult.collection);
            }

            @Override
            public void onError(int finishCategory, Exception error) {
                if (callback == null) {
                    return;
                }

                callback.onError(finishCategory, error);
            }

            @Override
            public void onFinish() {
                if (callback == null) {
                    return;
                }

                callback.onFinish();
            }
        });
    }

    private void requestInfoList(int type, boolean isOffline, Class<ResourceInfoParser> classType, ResourceCallback2<ResourceInfoParser> callback) {
        String format = getInfoUrlFormat();
        // The template has four %s slots, filled in order with the country, locale string, app
        // version name and Android release, so this argument order must match StoreUrl's pattern.
        String url = String.format(format, DialogUtils.getCountry(), DialogUtils.getLocaleString(),
                DialogUtils.getVersionName(TheApplication.getAppContext()), Build.VERSION.RELEASE);

        if(AppVersion.isDebug()) {
            Log.d("", "inapp getInfoList: url : " + url);
        }

        // Offline requests use kind 2 and online ones kind 1; the same kind picks the cache file
        // and is passed to the loader.
        final int kind = isOffline ? 2 : 1;
        new ResourceLoader<>(classType)
                .setListener(callback)
                .setCacheFile(getInfoCacheFile(kind))
                .setAssetPath(getCategoryName())
                .setCacheKey(getCheckCyclePath())
                .setKind(kind)
                .loadResource(url, type);
    }

    private static void emitInfoList(final ObservableEmitter<List<BaseResourcesInfo>> emitter) throws Exception {
        InAppMaterialLoader loader = InAppMaterialLoader.getInstance();
        loader.fetchInfoList(3, true, new ResourceCallback2<ResourceCollection>() {
            @Override
            public void onSuccess(ResourceCollection tResult) {
                if (emitter == null || tResult == null) {
                    return;
                }

                // After onComplete or onError the emitter reports itself disposed, so a later
                // loader callback is dropped instead of signalling a second time.
                if (emitter.isDisposed()) {
                    return;
                }

                // An empty collection, for example when the response had no data object, yields an
                // error rather than an empty list, so subscribers only ever receive a non-empty
                // list.
                List<BaseResourcesInfo> allResources = tResult.getAllResources();
                if (allResources != null && allResources.size() != 0) {
                    emitter.onNext(allResources);
                    emitter.onComplete();
                } else {
                    emitter.onError(new Exception("no info..."));
                }
            }

            @Override
            public void onError(int finishCategory, Exception error) {
                if (emitter == null) {
                    return;
                }

                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onError(new Exception("no info...getFailed"));
            }

            @Override
            public void onFinish() {
                if (emitter == null) {
                    return;
                }

                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onError(new Exception("no info...getCancel"));
            }
        });
    }

    public static Observable<List<BaseResourcesInfo>> loadInfoList() {
        // Each subscription starts a new fetch; any caching happens inside ResourceLoader, not
        // here.
        return Observable.create(new ObservableOnSubscribe<List<BaseResourcesInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BaseResourcesInfo>> emitter) throws Exception {
                emitInfoList(emitter);
            }
        });
    }

    /**
     * Protected so that a subclass can give the loader a different cache key, and via
     * getCategoryName a different asset path.
     */
    protected String getCheckCyclePath() {
        return "inappmaterial_check_cycle";
    }

    protected String getCategoryName() {
        return "inappmaterial";
    }
}
