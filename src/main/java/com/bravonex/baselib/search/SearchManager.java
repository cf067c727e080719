/*
 * Runs sticker search, autocomplete and label requests through one lazily built Retrofit service
 * and hands the answers to listeners. Each public call builds an Observable that request() runs on
 * the io scheduler and delivers on the main thread. A call with an explicit listener answers only
 * that listener. The label request from addListener passes a null listener, so its answer goes to
 * every registered listener still alive. The weakly held listener list is the only shared state,
 * and targets() removes collected entries from it as it delivers.
 */
package com.bravonex.baselib.search;

import com.bravonex.baselib.support.ServerUrls;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Sticker search against the app server; answers and failures reach the listeners on the main thread. */
public class SearchManager {
    /** The error code listeners get when a request fails. */
    public static final int errorType = 1;
    private static final SearchManager INSTANCE = new SearchManager();
    /**
     * Weak references let a registered screen be collected; a listener added twice is held twice
     * and gets each broadcast twice.
     */
    private final List<WeakReference<SearchListener>> listeners = new ArrayList<>();
    private SearchRetrofitService service;

    public interface SearchListener {
        void onSearchResponse(SearchResponse response, String keyword);

        void onSearchError(Throwable e, String keyword, int errorCode);
    }

    public static SearchManager getInstance() {
        return INSTANCE;
    }

    /**
     * The service is built on first use and kept, under the instance lock so two threads can't
     * each build one. The base url gets a trailing slash because Retrofit rejects a base url
     * without one, so "api" becomes "api/".
     */
    private synchronized SearchRetrofitService service() {
        if (service == null) {
            String base = ServerUrls.getApiBaseUrl();
            service = new Retrofit.Builder()
                    .baseUrl(base.endsWith("/") ? base : base + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(SearchRetrofitService.class);
        }
        return service;
    }

    /** Registers the listener (held weakly) and fetches the label lists of the device language for all listeners. */
    public void addListener(SearchListener listener) {
        listeners.add(new WeakReference<>(listener));
        String locale = Locale.getDefault().toString();
        // Every call requests the labels again, so all live listeners, not only the new one,
        // receive them again.
        request(service().getSearchLabels(locale), locale, null);
    }

    public void requestAutoComplete(String keyword, SearchListener listener) {
        request(service().getAutoComplete(keyword), keyword, listener);
    }

    public void search(String keyword, SearchListener listener) {
        request(service().getSearchResult(keyword), keyword, listener);
    }

    /** Searches the keyword; when it finds nothing, the results of the fallback label stand in. */
    public void search(String keyword, SearchListener listener, String fallbackKeyword) {
        // The fallback request runs only when the first answer's data is empty (getData never
        // returns null); listeners are told the original keyword either way.
        request(service().getSearchResult(keyword).flatMap(r -> r.getData().isEmpty()
                ? service().getSearchResult(fallbackKeyword) : Observable.just(r)), keyword, listener);
    }

    private void request(Observable<? extends SearchResponse> call, String keyword, SearchListener listener) {
        // The subscription is not kept, so the request can't be cancelled, and an explicit
        // listener stays strongly reachable from the lambdas until the answer or error arrives.
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    for (SearchListener l : targets(listener)) l.onSearchResponse(r, keyword);
                }, e -> {
                    for (SearchListener l : targets(listener)) l.onSearchError(e, keyword, errorType);
                });
    }

    private List<SearchListener> targets(SearchListener listener) {
        List<SearchListener> out = new ArrayList<>();
        if (listener != null) {
            out.add(listener);
            return out;
        }
        // Walking backwards lets remove(i) drop a collected entry without shifting the entries not
        // yet visited, and add(0, l) restores registration order. For example, refs [A, dead, B]
        // first give [B], then the dead ref is removed, then the result is [A, B].
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SearchListener l = listeners.get(i).get();
            if (l == null) listeners.remove(i);
            else out.add(0, l);
        }
        return out;
    }
}
