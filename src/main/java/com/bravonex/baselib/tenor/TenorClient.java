/*
 * Requests GIF data from the Tenor API through one Retrofit service built in the constructor over
 * the shared OkHttpClient. fetchTrending, search and reportShare each build a query map, run the
 * call on the io scheduler and subscribe. Trending and search deliver to a TenorListener on the
 * main thread: onResults when the body's error is blank, onError with the body's code when it is
 * not, and onError(1) when the call itself fails. reportShare ignores its reply.
 */
package com.bravonex.baselib.tenor;

import android.text.TextUtils;

import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.http.HttpClientBase;
import com.bravonex.baselib.tenor.model.GsonModel;
import com.bravonex.baselib.tenor.model.TenorResponse;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class TenorClient extends HttpClientBase {
    /**
     * Built once in the constructor and shared by every request of this instance.
     */
    private TenorApiService apiService;

    /**
     * The JVM initializes this holder, and so builds the instance, on the first getInstance call.
     */
    private static class LazyHolder {
        static final TenorClient INSTANCE = new TenorClient();
    }

    public static TenorClient getInstance(){
        return LazyHolder.INSTANCE;
    }

    /**
     * Gson maps JSON bodies onto the model classes and the RxJava2 adapter makes each method
     * return an Observable; the endpoint paths begin with a slash, so they resolve from the host
     * root.
     */
    public TenorClient() {
        OkHttpClient httpClient = HttpClient.getInstance().getClient();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.tenor.com")
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        apiService = retrofit.create(TenorApiService.class);
    }

    public void fetchTrending(final TenorListener listener) {
        // Trending sends only the key and a limit of 40.
        Map<String, String> queryOptions = new HashMap<>();
        queryOptions.put("key", "YOUR_TENOR_API_KEY");
        queryOptions.put("limit", String.valueOf(40));

        // Work runs on io and results are observed on the main thread, so listeners can update
        // views directly.
        apiService.getTrendingData(queryOptions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TenorResponse>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(final TenorResponse tenorResponse) {
                        handleResponse(tenorResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure of the call itself, such as network, HTTP status or parsing
                        // errors, has no body code, so the listener gets 1.
                        if (listener != null) {
                            listener.onError(1);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    // A blank (null or empty) error counts as success, and onResults may get null
                    // when the body had no results key; a null listener drops every outcome.
                    private void handleResponse(TenorResponse tenorResponse) {
                        if (tenorResponse != null && TextUtils.isEmpty(tenorResponse.getError())) {
                            if (listener != null) {
                                listener.onResults(tenorResponse.getResults());
                            }
                        } else if (tenorResponse != null && !TextUtils.isEmpty(tenorResponse.getError())) {
                            if (listener != null) {
                                listener.onError(tenorResponse.getCode());
                            }
                        }
                    }
                });
    }

    /**
     * Same delivery as fetchTrending, with locale, filtering and the keyword as q added to the
     * query.
     */
    public void search(String keyword, final TenorListener listener) {
        Map<String, String> queryOptions = new HashMap<>();
        queryOptions.put("key", "YOUR_TENOR_API_KEY");
        queryOptions.put("limit", String.valueOf(40));
        // Both values come from the default locale: en_US sends country us and locale en_US, while
        // a locale without a country sends an empty country and en_.
        String countryCode = Locale.getDefault().getCountry();
        queryOptions.put("country", countryCode.toLowerCase());
        queryOptions.put("locale", Locale.getDefault().getLanguage() + "_" + countryCode.toUpperCase());
        // Strict filtering is requested here only; fetchTrending sends no safesearch value.
        queryOptions.put("safesearch", "strict");
        queryOptions.put("q", keyword);
        apiService.search(queryOptions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TenorResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(final TenorResponse tenorResponse) {
                        handleResponse(tenorResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // As in fetchTrending, call failures map to code 1.
                        if (listener != null) {
                            listener.onError(1);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    private void handleResponse(TenorResponse tenorResponse) {
                        if (tenorResponse != null && TextUtils.isEmpty(tenorResponse.getError())) {
                            if (listener != null) {
                                listener.onResults(tenorResponse.getResults());
                            }
                        } else if (tenorResponse != null && !TextUtils.isEmpty(tenorResponse.getError())) {
                            if (listener != null) {
                                listener.onError(tenorResponse.getCode());
                            }
                        }
                    }
                });
    }

    /**
     * Reports a share of the given id on io threads; the reply and any error are discarded, so the
     * caller learns nothing of the outcome.
     */
    public void reportShare(String id) {
        Map<String, String> queryOptions = new HashMap<>();
        queryOptions.put("key", "YOUR_TENOR_API_KEY");
        queryOptions.put("id", id);
        apiService.registerShare(queryOptions)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<GsonModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(final GsonModel gsonModel) {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
