/*
 * Root Gson model of template.json; SlideshowTemplateManager parses it, then edits the nested
 * background and music objects in place, giving them local paths before storing the config on the
 * item.
 */
package com.bravonex.app.slideshow.core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bravonex.app.video.onlinemusic.Track;

/**
 * Root configuration for a slideshow template (parsed from template.json).
 */
public class TemplateConfig {
    @Expose
    @SerializedName("filterGroupId")
    private Integer filterGroupId;

    @Expose
    @SerializedName("filterName")
    private String filterName;

    /**
     * Read from the JSON key transitionForAndroid, not transition; unlike the other fields it is
     * protected, so subclasses and classes in this package can read it directly.
     */
    @Expose
    @SerializedName("transitionForAndroid")
    protected String transition;

    @Expose
    @SerializedName("frontCover")
    private CoverConfig frontCover;

    @Expose
    @SerializedName("backCover")
    private CoverConfig backCover;

    @Expose
    @SerializedName("background")
    private BackgroundConfig background;

    /**
     * Comes from the key musicConfig; a null value, or a missing mp3_url or artist name, marks the
     * item completed at load without any download check.
     */
    @Expose
    @SerializedName("musicConfig")
    private Track musicConfig;

    @Expose
    @SerializedName("imageDuration")
    private Integer imageDuration;

    @Expose
    @SerializedName("instafit")
    private Boolean instafit;

    public Integer getFilterGroupId() {
        return filterGroupId;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getTransition() {
        return transition;
    }

    public CoverConfig getFrontCover() {
        return frontCover;
    }

    public CoverConfig getBackCover() {
        return backCover;
    }

    public BackgroundConfig getBackground() {
        return background;
    }

    public Track getMusic() {
        return musicConfig;
    }

    public Integer getImageDuration() {
        return imageDuration;
    }

    public Boolean isInstafit() {
        return instafit;
    }
}
