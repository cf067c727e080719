/*
 * One result item: a string id and a list of media format entries; each list stays null when its
 * JSON key is absent.
 */
package com.bravonex.baselib.tenor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TenorResult {

    @SerializedName("tags")
    @Expose
    private List<Object> tags = null;

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("media")
    @Expose
    private List<TenorMediaFormats> media = null;

    public List<TenorMediaFormats> getMedia() {
        return media;
    }

    public String getId() {
        return id;
    }
}
