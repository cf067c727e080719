/*
 * Wraps a blocking GET in an Observable that runs on whatever scheduler subscribes to it.
 */
package com.bravonex.baselib.network;

import com.bravonex.baselib.http.HttpClient;

import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.Request;
import okhttp3.Response;

/** One GET through the app's shared HTTP client; a reply other than 2xx is an error. */
public class UrlFetcher {
    private String url;

    public UrlFetcher setUrl(String url) {
        this.url = url;
        return this;
    }

    public Observable<Response> fetch() {
        // The url field is read at subscription, not here, so each subscription makes a new
        // request with the url set at that moment.
        return Observable.fromCallable(() -> {
            Response response = HttpClient.getInstance().getClient().newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // A successful response is returned open, and the subscriber owns it and must close
            // it.
            return response;
        });
    }
}
