/*
 * Gson model for one media entry, holding gif and nanogif renditions as MediaItem subtypes; either
 * getter returns null when its key is missing from the JSON.
 */
package com.bravonex.baselib.tenor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.bravonex.baselib.tenor.model.media.GifMedia;
import com.bravonex.baselib.tenor.model.media.NanoGifMedia;

public class TenorMediaFormats {

    @SerializedName("gif")
    @Expose
    private GifMedia gif;

    @SerializedName("nanogif")
    @Expose
    private NanoGifMedia nanogif;

    public GifMedia getGif() {
        return gif;
    }

    public NanoGifMedia getNanoGif() {
        return nanogif;
    }
}
