/*
 * Turns JSON into a resource list object, which it hands to a listener. After chained setters
 * configure it, loadResource picks a mode and runs the work on the RxJava IO scheduler. Network
 * answers arrive through StringLoader at onResponse, which saves a valid JSON object to the cache
 * file and stores the save time in default SharedPreferences under cacheKey_kind. deliverResource
 * reads the cache, seeding it from the bundled asset when empty, feeds the JSON to a fresh element
 * and passes that to the listener. The setters must run before loadResource, since the work reads
 * their values.
 */
package com.bravonex.baselib.resources;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.network.StringLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads a resource list from the network, the cache file or the bundled asset.
 * @param <T>
 */
public class ResourceLoader<T extends ResourceJsonListener> implements StringLoader.StringCallback {

    /**
     * Cached lists count as fresh for 2 hours (7,200,000 ms), or 1 second in debug builds, when
     * mode 3 decides whether to refetch.
     */
    public static final long CACHE_EXPIRY_MS = AppVersion.isDebug() ? 1000L : 2L * 60L * 60L * 1000L;//2 hour;


    private StringLoader activeLoader;

    private String cacheKey;
    private String assetPath;
    private File cacheFile;
    private final Class<T> elementClass;
    private ResourceCallback2<T> listener;
    private ResourceTransformer<T> transformer;
    private int kind;
    private int mode;

    public ResourceLoader(Class<T> type) {
        elementClass = type;
    }


    public ResourceLoader<T> setListener(ResourceCallback2<T> listener) {
        this.listener = listener;
        return this;
    }

    public ResourceLoader<T> setCacheFile(File file) {
        this.cacheFile = file;
        return this;
    }

    public ResourceLoader<T> setAssetPath(String path) {
        this.assetPath = path;
        return this;
    }

    public ResourceLoader<T> setCacheKey(String key) {
        this.cacheKey = key;
        return this;
    }

    public ResourceLoader<T> setKind(int kind) {
        this.kind = kind;
        return this;
    }

    /**
     * For example, cacheKey "sticker" with kind 2 gives "sticker_2".
     */
    private String buildCacheKey() {
        return cacheKey + "_" + kind;
    }

    public void loadResource(final String url, int mode) {

        this.mode = mode;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication());
        // Read before the switch; -1 means nothing was ever saved, so in mode 3 now minus -1
        // always exceeds the expiry and a fetch runs.
        long lastLoaded = sp.getLong(buildCacheKey(), -1L);

        // 1: network only, 2: cached data only, 3: refresh first when the cache has expired
        switch (mode) {
            case 2:
                // Each mode runs on the IO scheduler with an observer that discards errors; a mode
                // outside 1 to 3 starts nothing.
                Completable.fromAction(() -> loadLocal()).subscribeOn(Schedulers.io()).
                        subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
                break;
            case 3:
                Completable.fromAction(() -> fetchIfExpired(lastLoaded, url)).subscribeOn(Schedulers.io()).
                        subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
                break;
            case 1:
                Completable.fromAction(() -> fetchFromNetwork(url)).subscribeOn(Schedulers.io()).
                        subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
                break;
        }

    }

    private void loadLocal() throws Exception {
        deliverResource();
    }

    private void fetchIfExpired(long timestamp, String url) throws Exception{
        // The network load runs only when the last save is older than CACHE_EXPIRY_MS. The cache
        // file is delivered afterwards in either case, so the listener still gets the stored list
        // when the refresh fails.
        if (System.currentTimeMillis() - timestamp > CACHE_EXPIRY_MS) {
            activeLoader = new StringLoader(url, this);
            activeLoader.run();
        }
        deliverResource();
    }

    private void fetchFromNetwork(String url) throws Exception{
        activeLoader = new StringLoader(url, this);
        activeLoader.setMode(1);
        activeLoader.run();
    }

    public void cancel() {
        if (activeLoader != null) {
            activeLoader.cancel();
        }
    }

    @Override
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    @Override
    public void onError(int errorCode, Exception ex) {
        // Errors reach the listener only in mode 1; in mode 3 the cached data is delivered anyway.
        if (mode == 1) {
            listener.onError(errorCode, ex);
        }
    }

    /**
     * Only mode 1 delivers from here, because mode 3 delivers in fetchIfExpired and mode 2 never
     * fetches.
     */
    public void handleResponse(String response) {
        saveJsonCache(response);
        if (mode == 1) {
            deliverResource();
        }
    }

    private void saveJsonCache(String response) {

        // Empty or non-object responses are dropped before writing. The cache keeps its last valid
        // content and the timestamp stays old, so mode 3 fetches again on its next call.
        if (TextUtils.isEmpty(response)) return;

        JsonObject group = null;
        try {
            group = new JsonParser().parse(response).getAsJsonObject();
        } catch (Exception e) {
        }

        if (group == null) return;

        StoragePaths.writeText(response, cacheFile, "UTF-8");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication());
        // commit writes synchronously, so the new timestamp is stored before this method returns.
        sp.edit().putLong(buildCacheKey(), System.currentTimeMillis()).commit();
    }

    private void deliverResource() {

        if (listener == null ) {
            return;
        }

        // A missing or zero-length cache file falls back to the bundled asset, and that text is
        // written into the cache file so later loads find it there.
        String result = cacheFile.exists() && cacheFile.length() > 0 ?
                StoragePaths.readText(cacheFile, "UTF-8")
                : null;

        if (TextUtils.isEmpty(result)) {
            result = ResourceFileUtils.readAsset(assetPath);
            StoragePaths.writeText(result, cacheFile, "UTF-8");
        }

        ResourceJsonListener element = null;
        try {
            // elementClass needs an accessible no-argument constructor; otherwise the listener
            // gets error 101.
            element = elementClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {

        }
        if (element == null) {
            listener.onError(101, new NullPointerException("constructor exception"));
            return;
        }

        try {
            // The element parses the JSON itself; the two boolean flags are fixed and kind is
            // passed as configured.
            element.onResult(new JSONObject(result), true, false, kind);

            // With no transformer set, the parsed element is delivered as it is.
            T adaptedElement = (transformer != null) ? (T)transformer.transform((T) element) : (T)element;

            listener.onSuccess(adaptedElement);

        } catch (JSONException e) {
        }
    }


}
