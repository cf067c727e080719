/*
 * Gson model of a trending or search reply: TenorClient treats a non-empty error as failure and
 * passes code on, else hands over results, which stay null without a results key. toString renders
 * it as JSON.
 */
package com.bravonex.baselib.tenor.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TenorResponse {

    @SerializedName("results")
    @Expose
    private List<TenorResult> results = null;

    @SerializedName("code")
    @Expose
    private int code;

    @SerializedName("error")
    @Expose
    private String error;

    public List<TenorResult> getResults() {
        return results;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
