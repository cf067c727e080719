/*
 * Retrofit endpoints for sticker search. Autocomplete and results put the keyword in the URL path,
 * labels send the locale as a query parameter, and each call returns an RxJava Observable.
 */
package com.bravonex.baselib.search;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SearchRetrofitService {

  @GET("v1/sticker/autocompelete/{keyword}")
  Observable<AutoCompleteResponse> getAutoComplete(@Path("keyword") String keyword);

  @GET("v1/sticker/search/{keyword}")
  Observable<SearchResults> getSearchResult(@Path("keyword") String keyword);

  @GET("v2/sticker/labels")
  Observable<SearchLabelsResponse> getSearchLabels(@Query("locale") String locale);
}
