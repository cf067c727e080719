/*
 * Holds one background music choice as a Parcelable: its path, display title, timing and play
 * flags. writeToParcel and readFromParcel handle the same six fields in the same order, and
 * CREATOR builds a default instance and fills it through readFromParcel.
 */
package com.bravonex.app.videoedit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Selected background music. durationMs and startOffsetMs begin at 0, and prepared marks whether
 * they have been set.
 */
public class MusicData implements Parcelable {
    public String  path;
    public String  title;
    public int     durationMs;
    public int     startOffsetMs;
    public boolean looping;
    public boolean prepared;

    public MusicData()
    {
        path = "";
        title = "";
        durationMs = 0;
        startOffsetMs = 0;
        looping = false;
        prepared = false;
    }

    public MusicData(String path, String title) {
        this.path = path;
        try {
            // An empty or null title falls back to the text after the last slash, so
            // "/music/song.mp3" gives "song.mp3", and a path with no slash is used whole. A null
            // path throws here, is caught, and leaves title null.
            if (TextUtils.isEmpty(title))
                this.title = path.substring(path.lastIndexOf("/") + 1);
            else
                this.title = title;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.durationMs = 0;
        this.startOffsetMs = 0;
        this.looping = false;
        this.prepared = false;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(path);
        parcel.writeString(title);
        parcel.writeInt(durationMs);
        parcel.writeInt(startOffsetMs);
        // Booleans travel as one byte, 1 or 0, and any nonzero byte reads back as true.
        parcel.writeByte(looping ? (byte)1 : 0);
        parcel.writeByte(prepared ? (byte)1 : 0);
    }

    public void readFromParcel(Parcel parcel) {
        path = parcel.readString();
        title = parcel.readString();
        durationMs = parcel.readInt();
        startOffsetMs = parcel.readInt();
        looping = parcel.readByte() != 0;
        prepared = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MusicData> CREATOR = new Creator<MusicData>() {
        @Override
        public MusicData createFromParcel(Parcel parcel) {
            return createMusicData(parcel);
        }

        @Override
        public MusicData[] newArray(int i) {
            return createMusicDataArray(i);
        }

        public MusicData createMusicData(Parcel parcel) {
            MusicData dest = new MusicData();
            dest.readFromParcel(parcel);
            return dest;
        }

        public MusicData[] createMusicDataArray(int i) {
            return new MusicData[i];
        }
    };
}
