/*
 * Gson model of one rendition: a url plus a dims list read as width then height.
 */
package com.bravonex.baselib.tenor.model.media;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaItem {
    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("dims")
    @Expose
    private List<Integer> dims;

    public String getUrl() {
        return url;
    }

    /**
     * dims needs at least two entries or width and height are both 0; for example dims [480, 270]
     * gives width 480 and height 270.
     */
    public int getWidth() {
        int width = 0;
        if (dims != null && dims.size() > 1) {
            width = dims.get(0);
        }

        return width;
    }

    public int getHeight() {
        int height = 0;
        if (dims != null && dims.size() > 1) {
            height = dims.get(1);
        }

        return height;
    }
}
