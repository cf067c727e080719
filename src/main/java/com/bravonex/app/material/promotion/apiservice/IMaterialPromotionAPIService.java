/*
 * Declares the single Retrofit endpoint that fetches a promotion's material by id, with
 * caller-supplied query parameters and headers.
 */
package com.bravonex.app.material.promotion.apiservice;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface IMaterialPromotionAPIService {

    /**
     * Returns the whole Response so the caller can inspect the HTTP status before reading the JSON
     * body.
     */
    @GET("v2/specialholiday/{id}")
    Observable<Response<JsonObject>> getPromotedMaterial(@Path("id") String id, @QueryMap Map<String, String> options, @HeaderMap Map<String, String> headers);
}
