/*
 * Holds the background block of a template's JSON, filled by Gson through the SerializedName keys,
 * plus two paths that are not in the JSON and are set only after parsing.
 */
package com.bravonex.app.slideshow.core;

import com.google.gson.annotations.SerializedName;

/**
 * Background configuration for slideshow template
 */
public class BackgroundConfig {
    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private Integer type;

    @SerializedName("colorHexCode")
    private String colorHexCode;

    @SerializedName("bgPattenIndex0")
    private Integer bgPatternIndex0;

    @SerializedName("bgPattenIndex1")
    private Integer bgPatternIndex1;

    // Internal file paths (set after loading)
    private String texturePath;
    /**
     * Both paths stay null until SlideshowTemplateManager sets them: the texture path is the
     * template folder plus name, and the overlay path is the storage base directory plus item id,
     * an underscore and name, e.g. id 3 with bg.png gives 3_bg.png.
     */
    private String overlayPath;

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getColorHex() {
        return colorHexCode;
    }

    public Integer getPatternIndex0() {
        return bgPatternIndex0;
    }

    public Integer getPatternIndex1() {
        return bgPatternIndex1;
    }

    public String getTexturePath() {
        return texturePath;
    }

    public void setTexturePath(String texturePath) {
        this.texturePath = texturePath;
    }

    public String getOverlayPath() {
        return overlayPath;
    }

    public void setOverlayPath(String overlayPath) {
        this.overlayPath = overlayPath;
    }
}
