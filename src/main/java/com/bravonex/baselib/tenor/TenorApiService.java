/*
 * Retrofit interface for three GET endpoints of the Tenor API; each sends its map as query
 * parameters and returns an RxJava Observable whose body Gson turns into the declared model.
 */
package com.bravonex.baselib.tenor;

import com.bravonex.baselib.tenor.model.GsonModel;
import com.bravonex.baselib.tenor.model.TenorResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface TenorApiService {

    @GET("/v1/registershare")
    Observable<GsonModel> registerShare(@QueryMap Map<String, String> options);

    @GET("/v1/trending")
    Observable<TenorResponse> getTrendingData(@QueryMap Map<String, String> options);

    @GET("/v1/search")
    Observable<TenorResponse> search(@QueryMap Map<String, String> options);
}
