/*
 * Each field is read and written under its @SerializedName key, and @Expose marks all of them for
 * a Gson set to skip unexposed fields. diskPath differs only in staying private behind its getter
 * and setter.
 */
package com.bravonex.app.video.onlinemusic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** An online music track as the template and music configs describe it. */
public class Track {
    @Expose @SerializedName("track_id") public long track_id;
    @Expose @SerializedName("track_title") public String track_title;
    @Expose @SerializedName("artist_name") public String artist_name;
    @Expose @SerializedName("mp3_url") public String mp3_url;
    @Expose @SerializedName("file_md5") public String file_md5;
    /** Where the downloaded file is kept. */
    @Expose @SerializedName("disk_path") private String diskPath;

    public String getDiskPath() {
        return diskPath;
    }

    public void setDiskPath(String diskPath) {
        this.diskPath = diskPath;
    }
}
