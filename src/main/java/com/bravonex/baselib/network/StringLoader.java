/*
 * One static client serves all loaders. The current call is kept so that cancel() from another
 * thread can stop a run in progress.
 */
package com.bravonex.baselib.network;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Fetches a URL's body as text on the calling thread and hands it (or the failure) to the callback. Mode 1 skips any HTTP cache. */
public class StringLoader {
    public interface StringCallback {
        void onResponse(Object response);

        void onError(int errorCode, Exception ex);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String url;
    private final StringCallback callback;
    private int mode;
    /**
     * Volatile so that cancel() on another thread sees the call run() just created; before run()
     * there is nothing to cancel.
     */
    private volatile Call call;

    public StringLoader(String url, StringCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void run() {
        Request.Builder b = new Request.Builder().url(url);
        // Any other mode leaves cache handling to the client's defaults.
        if (mode == 1) b.cacheControl(CacheControl.FORCE_NETWORK);
        call = CLIENT.newCall(b.build());
        try (Response r = call.execute()) {
            // A reply outside 2xx reports its HTTP status as the error code; otherwise the whole
            // body is read into a String.
            if (r.isSuccessful() && r.body() != null) callback.onResponse(r.body().string());
            else callback.onError(r.code(), new Exception("HTTP " + r.code()));
        } catch (Exception e) {
            // -1 marks a failure with no HTTP status, such as a network error or a cancelled call.
            callback.onError(-1, e);
        }
    }

    public void cancel() {
        if (call != null) call.cancel();
    }
}
