/*
 * Gson model for a template's front or back cover; both fields are boxed, so an absent JSON key
 * leaves them null rather than zero.
 */
package com.bravonex.app.slideshow.core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Configuration for slideshow front/back cover.
 */
public class CoverConfig {
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("duration")
    private Integer duration;

    public String getName() {
        return name;
    }

    public Integer getDuration() {
        return duration;
    }
}
