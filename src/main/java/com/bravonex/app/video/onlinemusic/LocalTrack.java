/*
 * The Gson serialized names fix the JSON keys as "track" and "path", so renaming the fields keeps
 * stored history readable.
 */
package com.bravonex.app.video.onlinemusic;

import com.google.gson.annotations.SerializedName;

/** A downloaded track and its file, kept in the music history. */
public class LocalTrack {
    @SerializedName("track") public Track track;
    @SerializedName("path") public String path;

    public LocalTrack(Track track, String path) {
        this.track = track;
        this.path = path;
    }
}
