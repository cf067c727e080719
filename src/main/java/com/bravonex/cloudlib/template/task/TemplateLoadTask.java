/*
 * Runs one template request off the main thread and posts its outcome to TemplateHandler as
 * message 8961 carrying a TemplateLoadResult. doInBackground picks one of three paths by request
 * type: a category list, a paged list where a cached copy is sent before the network copy, or a
 * flat template list. The category and flat paths share one poster URL and its cache file under
 * templateDir. That file is read instead of the network when the last completed fetch by any task
 * was under 15 seconds ago, and fetched JSON is written back to it on an RxJava io thread. Lists
 * may then get in-app purchase state applied through querySkus.
 */
package com.bravonex.cloudlib.template.task;

import android.content.Context;
import android.text.TextUtils;

import com.bravonex.app.iab.Inventory;
import com.bravonex.baselib.common.AsyncTaskBase;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateCategory;
import com.bravonex.cloudlib.template.TemplateInfo;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TemplateLoadTask extends TemplateTask<TemplateRequest, Void> {
    private WeakReference<Context> contextRef;
    private WeakReference<TemplateHandler> handlerRef;

    /**
     * Shared by all tasks; the initial -1 keeps isRecent false until the first fetch completes. It
     * is set right after fetchUrl returns and before parsing, so a fetch whose body then fails to
     * parse still counts as recent.
     */
    private static long lastRequestTime = -1;

    private HttpURLConnection connection;

    public TemplateLoadTask(WeakReference<Context> contextRef, WeakReference<TemplateHandler> handlerRef) {
        this.contextRef = contextRef;
        this.handlerRef = handlerRef;
    }

    /**
     * Reads the whole body line by line and joins the lines without separators. Cancellation stops
     * the read, and the method then returns null rather than a partial body. Network failures
     * propagate to the caller as exceptions.
     */
    private String fetchUrl(String url) throws Exception {
        Response response = null;
        String result = null;
        BufferedReader reader = null;
        try {
            Request httpRequest = new Request.Builder()
                    .url(url)
                    .build();
            response = HttpClient.getInstance().getClient().newCall(httpRequest).execute();
            reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
                stringBuilder.append(line);
            }
            if (!isCancelled()) {
                result = stringBuilder.toString();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            // The response is closed in finally even when reading throws, releasing it back to the
            // shared client.
            if (response != null) {
                response.close();
            }
            StoragePaths.closeQuietly(reader);
        }
        return result;
    }

    private boolean isEnd(JSONObject obj) {
        // A missing isend field counts as not ended.
        return obj.optBoolean("isend", false);
    }

    /**
     * Reads the cache file at cachePath. Only when that gives null or an empty list and
     * loadDefault is set does it fall back to LocalTemplateChecker's default file.
     */
    private List<TemplateInfo> loadTemplates(final Context context,
                                             final String cachePath, boolean loadDefault, int source) {
        List<TemplateInfo> res = LocalTemplateChecker.parseTemplates(LocalTemplateChecker.fileFor(cachePath), false, source);
        if ((res == null || res.isEmpty()) && loadDefault) {
            res = LocalTemplateChecker.parseTemplates(LocalTemplateChecker.defaultFile(context), false, source);
        }
        return res;
    }

    private List<TemplateCategory> loadCategoryTemplates(final Context context,
                                             final String cachePath, boolean loadDefault, int source) {
        List<TemplateCategory> res = LocalTemplateChecker.parseCategories(LocalTemplateChecker.fileFor(cachePath));
        if ((res == null || res.isEmpty()) && loadDefault) {
            res = LocalTemplateChecker.parseCategories(LocalTemplateChecker.defaultFile(context));
        }
        return res;
    }

    /**
     * File names hash the full URL, so each distinct URL, including its language, country and
     * version parts, gets its own cache file.
     */
    private String cachePathFor(String url) {
        return templateDir + File.separator + StoragePaths.hashName(url);
    }

    private void loadCachedAndRemote(final Context context,
                                            final TemplateHandler handler,
                                            final TemplateRequest request) {

        // The URL carries category, page and page size, so each page of each category has its own
        // cache file.
        final String formatUrl = String.format(
                CloudUrls.INSTANCE.getTemplateUrl(),
                request.categoryId,
                request.page,
                request.pageSize);

        final String cachePath = templateDir + File.separator + StoragePaths.hashName(formatUrl);

        // Unless the request forces remote, the cached page is sent first and the network result
        // follows, so one request can produce two 8961 messages. The cached one is sent only when
        // parsing gave a non-null list.
        if (!request.forceRemote) {
            List<TemplateInfo> res = loadTemplates(context, cachePath, false, -1);
            if (res != null) {
                sendMessage(handler, 8961,
                        TemplateLoadResult.create(res, request.type,false,true, true, request.extra));
            }
        }

        try {
            String json = fetchUrl(formatUrl);
            List<TemplateInfo> res = LocalTemplateChecker.parsePagedTemplates(json, true, -1);
            JSONObject posterNode = new JSONObject(json);
            sendMessage(handler, 8961,
                    TemplateLoadResult.create(res, request.type, isEnd(posterNode), true, false, request.extra));
        } catch (Exception e) {
            sendMessage(handler, 8961,
                    TemplateLoadResult.create(e, request.type,false,false, false, request.extra));
        }
    }

    /**
     * Fetches the poster URL, fixed at page 1 and filled with the device's language, country, app
     * version and OS release, then parses it for the given source index. Returns null on any
     * failure. Non-empty JSON is saved to the cache even when parsing failed.
     */
    private List<TemplateInfo> requestTemplates(TemplateRequest request, int source) {
        final String formatUrl = String.format(
                CloudUrls.INSTANCE.getPosterUrl(),
                1,
                DialogUtils.getLanguage(),
                DialogUtils.getCountry(),
                DialogUtils.getVersionName(TheApplication.getAppContext()),
                android.os.Build.VERSION.RELEASE);
        List<TemplateInfo> res = null;
        String json = null;
        try {
            json = fetchUrl(formatUrl);
            lastRequestTime = System.currentTimeMillis();
            res = LocalTemplateChecker.parseTemplates(json, false, source);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The write is scheduled on an io thread and not awaited, so a load right afterwards
            // may not find the file yet; loadTemplateInfos then falls back to the network.
            if (!TextUtils.isEmpty(json)) {
                final String data = json;
                Completable.complete()
                        .observeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {
                                StoragePaths.writeText(data, new File(cachePathFor(formatUrl)), "utf-8");
                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }
                        });
            }
        }
        return res;
    }
    /**
     * Uses the cache only inside the 15-second window and when the request does not force remote.
     * For example, after a fetch completes at t, a request at t+10s reads the cache file, while
     * one at t+16s fetches again. If the cache file is absent, or reading it and the default file
     * gives null, it still calls requestTemplates.
     */
    private void loadTemplateInfos(final Context context,
                                   final TemplateHandler handler,
                                   final TemplateRequest request) {
        final String cachePosterUrl = String.format(CloudUrls.INSTANCE.getPosterUrl(),
                1,
                DialogUtils.getLanguage(),
                DialogUtils.getCountry(),
                DialogUtils.getVersionName(TheApplication.getAppContext()), android.os.Build.VERSION.RELEASE);
        final String cachePath = cachePathFor(cachePosterUrl);
        // Type 160 maps to 0, type 161 to 1, and any other type except 162 to -1; type 162 never
        // reaches this method from doInBackground.
        int index = toSourceIndex(request);

        List<TemplateInfo> res = null;
        if (!isRecent() || request.forceRemote) {
            res = requestTemplates(request, index);
        }else {
            if (!TextUtils.isEmpty(cachePath) && new File(cachePath).exists()) {
                res = loadTemplates(context, cachePath, true, index);
            }
            if (res == null) {
                res = requestTemplates(request, index);
            }
        }

        if (res != null) {
            // Purchase state is applied to every index except 0, so only type 160 lists skip it.
            if (index == -1 || index == 1 || index == 2) {
                res = applyLayouts(res);
            }
            sendMessage(handler, 8961,
                    TemplateLoadResult.create(res, request.type, true,true, false, request.extra));
        }else {
            // Without a list the handler still gets a result, carrying a bare Exception.
            sendMessage(handler, 8961,
                    TemplateLoadResult.create(new Exception(), request.type, false,false, false, request.extra));
        }
    }
    /**
     * Same cache and 15-second rules as loadTemplateInfos, but it parses category lists and
     * fetches through requestCategories. It is reached only for type 162, so index is 2 and every
     * category's templates get purchase state.
     */
    private void loadTemplateCategories(final Context context,
                                   final TemplateHandler handler,
                                   final TemplateRequest request) {
        final String cachePosterUrl = String.format(CloudUrls.INSTANCE.getPosterUrl(),
                1,
                DialogUtils.getLanguage(),
                DialogUtils.getCountry(),
                DialogUtils.getVersionName(TheApplication.getAppContext()), android.os.Build.VERSION.RELEASE);
        final String cachePath = cachePathFor(cachePosterUrl);
        int index = toSourceIndex(request);

        List<TemplateCategory> res = null;
        if (!isRecent() || request.forceRemote) {
            res = requestCategories(request, index);
        }else {
            if (!TextUtils.isEmpty(cachePath) && new File(cachePath).exists()) {
                res = loadCategoryTemplates(context, cachePath, true, index);
            }
            if (res == null) {
                res = requestCategories(request, index);
            }
        }

        if (res != null) {
            if (index == -1 || index == 1 || index == 2) {
                // Each category's list is replaced with the list applyLayouts returns for it.
                for (int i = 0; i < res.size(); i++) {
                    List<TemplateInfo> tmp = res.get(i).getTemplates();
                    tmp = applyLayouts(tmp);
                    res.get(i).setTemplates(tmp);
                }
            }
            sendMessage(handler, 8961,
                    TemplateLoadResult.create(res, request.type, true,true, false, request.extra));
        }else {
            sendMessage(handler, 8961,
                    TemplateLoadResult.create(new Exception(), request.type, false,false, false, request.extra));
        }
    }

    /**
     * Cancels with interruption, then disconnects any open connection on a new thread so the
     * caller doesn't wait on the network.
     */
    public void cancelRequest() {
        if (!isCancelled()) {
            cancel(true);
        }
        if (connection != null) {
            final WeakReference<HttpURLConnection> ref = new WeakReference<>(connection);
            new Thread() {
                @Override
                public void run() {
                    if (ref != null) {
                        HttpURLConnection conn = ref.get();
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            }catch (Exception ex) {}
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Uses only the first request; a collected context or handler, or a missing request, ends the
     * task without sending any message.
     */
    @Override
    protected Void doInBackground(TemplateRequest... params) {
        TemplateRequest request = null;
        if (params != null) {
            request = params[0];
        }
        final Context context = contextRef.get();
        final TemplateHandler handler = handlerRef.get();
        if (context == null || handler == null || request == null) {
            return null;
        }

        // Without a network it sends 4354 and stops; low space sends 4352, but the load still goes
        // ahead.
        if (!isNetworkAvailable()) {
            sendMessage(handler, 4354, null);
            return null;
        }

        if (!hasEnoughSpace()) {
            sendMessage(handler, 4352, null);
        }

        // Type 162 loads categories, 163 the cached-then-remote page, and any other type the flat
        // template list.
        if (request.type == 162) {
            loadTemplateCategories(context, handler, request);
        }else if(request.type == 163) {
            loadCachedAndRemote(context, handler, request);
        }else {
            loadTemplateInfos(context, handler, request);
        }
        return null;
    }

    /**
     * Runs on the shared pool executor, so several requests can load at once and all of them
     * update the static lastRequestTime.
     */
    public void execute(TemplateRequest request) {
        executeOnExecutor(AsyncTaskBase.THREAD_POOL_EXECUTOR, new TemplateRequest[]{request});
    }

    /**
     * True when the last completed fetch by any task was less than 15 seconds ago.
     */
    private static boolean isRecent() {
        long timeInterval = TimeUnit.SECONDS.toMillis(15);
        return System.currentTimeMillis() - lastRequestTime < timeInterval;
    }

    private List<TemplateCategory> requestCategories(TemplateRequest request, int source) {
        final String formatUrl = String.format(
                CloudUrls.INSTANCE.getPosterUrl(),
                1,
                DialogUtils.getLanguage(),
                DialogUtils.getCountry(),
                DialogUtils.getVersionName(TheApplication.getAppContext()),
                android.os.Build.VERSION.RELEASE);
        List<TemplateCategory> res = null;
        String json = null;
        try {
            json = fetchUrl(formatUrl);
            lastRequestTime = System.currentTimeMillis();
            res = LocalTemplateChecker.parseCategories(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (!TextUtils.isEmpty(json)) {
                final String data = json;
                Completable.complete()
                        .observeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {
                                // Writes to the same poster cache file as requestTemplates, so
                                // category and flat loads overwrite each other's cached JSON.
                                StoragePaths.writeText(data, new File(cachePathFor(formatUrl)), "utf-8");
                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }
                        });
            }
        }
        return res;
    }

    /**
     * Collects the product ids in the list, queries their details synchronously and returns the
     * list with purchase state applied; a null or empty list comes back unchanged.
     */
    private List<TemplateInfo> applyLayouts(List<TemplateInfo> res) {
        if (res != null && res.size() != 0) {
            List<String> allPids = ResourceLockUtils.collectProductIds(res);
            Inventory inventory = querySkus(allPids, null);
            return ResourceLockUtils.applyIapState(inventory, null, res);
        }
        return res;
    }

    private int toSourceIndex(TemplateRequest request) {
        int index = -1;
        if (request == null) {
            return index;
        }
        switch (request.type) {
            case 160:
                index = 0;
                break;
            case 161:
                index = 1;
                break;
            case 162:
                index = 2;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Returns null when the handler is gone or has no activity set. Otherwise it blocks on the app
     * callback's synchronous SKU query, which is why it is only called from doInBackground.
     */
    protected Inventory querySkus(List<String> allPids, List<String> filters) {
        TemplateHandler h = handlerRef.get();
        if(h == null)
            return null;

        if(h.getActivity() == null)
            return null;
        return CloudUrls.INSTANCE.getCallback().querySkuDetailSync(h.getActivity(), allPids, filters);
    }
}
