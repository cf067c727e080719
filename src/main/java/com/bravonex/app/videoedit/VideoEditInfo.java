/*
 * Carries every setting of one video edit between screens as a Parcelable and reports which
 * settings differ from their defaults. A Parcel carries no field names, so readFromParcel must
 * read fields in exactly the order writeToParcel writes them, and a new field has to go in the
 * same spot in both. The filter alpha map is written as a count followed by name and value pairs.
 * computeChangeFlags turns the current settings into a bitmask with one bit per kind of change.
 */
package com.bravonex.app.videoedit;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravonex.app.release.ItemHost;
import com.bravonex.app.release.videobackground.VideoBackground;
import com.bravonex.imagelib.filter.FilterEffectMapper.EffectType;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class VideoEditInfo implements Parcelable {
    /**
     * The blur-content background is the default type, and computeChangeFlags compares against it.
     */
    private static final int defaultBackgroundType = VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT.getId();

    public static final Creator<VideoEditInfo> CREATOR = new Creator<VideoEditInfo>() {
        @Override
        public VideoEditInfo createFromParcel(Parcel in) {
            return createVideoEditInfo(in);
        }

        @Override
        public VideoEditInfo[] newArray(int size) {
            return createVideoEditInfoArray(size);
        }

        public VideoEditInfo createVideoEditInfo(Parcel parcel) {
            VideoEditInfo dest = new VideoEditInfo();
            dest.readFromParcel(parcel);
            return dest;
        }

        public VideoEditInfo[] createVideoEditInfoArray(int i) {
            return new VideoEditInfo[i];
        }
    };

    public int outputSize = 720;  //default export video resolution
    public int ratioType = 3;  //default aspect ratio type, see AspectRatios
    public Rect cropRect = null;
    //Rotation: 0/90/180/270 (degree)
    public int rotation = Rotation.NORMAL.asInt();
    public boolean flipHorizontal = false;
    public boolean flipVertical = false;
    public long startTimeUs = 0;
    public long endTimeUs = Long.MAX_VALUE;
    public IFilterInfo filterInfo =  new LocalFilterInfo(0,0,0,1);
    /**
     * ConcurrentHashMap rejects null keys and values, so every entry needs a real alpha.
     */
    public Map<EffectType,Float> filterAlphas = new ConcurrentHashMap<>();
    public int backgroundType = defaultBackgroundType;
    public float blurRadius = 2.0f;
    public int backgroundColor = -1;
    public int fillMode = 2;
    public int patternSubType = 0;
    public int backgroundImageType = 0;
    public String backgroundImagePath = "";
    public float speed = 1.0f;
    public MusicData music = null;
    public boolean muted = false;
    public int patternMainType = 0;

    public VideoEditInfo() {}

    public void readFromParcel(Parcel in) {
        this.outputSize = in.readInt();
        this.ratioType = in.readInt();
        // A null cropRect or music written by writeParcelable reads back as null.
        this.cropRect = in.readParcelable(Rect.class.getClassLoader());
        this.rotation = in.readInt();
        this.flipHorizontal = in.readByte() != 0;
        this.flipVertical = in.readByte() != 0;
        this.startTimeUs = in.readLong();
        this.endTimeUs = in.readLong();
        this.filterInfo = in.readParcelable(IFilterInfo.class.getClassLoader());
        // Clearing first keeps entries from an earlier state out of the restored map.
        this.filterAlphas.clear();
        int filterAlphaSize = in.readInt();
        for(int i=0;i<filterAlphaSize;i++) {
            // Keys travel by enum name and are turned back with valueOf, which throws for a name
            // that EffectType does not have.
            EffectType type = EffectType.valueOf(in.readString());
            float val = in.readFloat();
            this.filterAlphas.put(type, val);
        }
        this.backgroundType = in.readInt();
        this.blurRadius = in.readFloat();
        this.backgroundColor = in.readInt();
        this.fillMode = in.readInt();
        this.patternSubType = in.readInt();
        this.backgroundImageType = in.readInt();
        this.backgroundImagePath = in.readString();
        this.speed = in.readFloat();
        this.music = in.readParcelable(MusicData.class.getClassLoader());
        this.muted = in.readByte() != 0;
        this.patternMainType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.outputSize);
        dest.writeInt(this.ratioType);
        dest.writeParcelable(this.cropRect, flags);
        dest.writeInt(this.rotation);
        dest.writeByte((byte) (this.flipHorizontal ? 1 : 0));
        dest.writeByte((byte) (this.flipVertical ? 1 : 0));
        dest.writeLong(this.startTimeUs);
        dest.writeLong(this.endTimeUs);
        dest.writeParcelable(this.filterInfo, flags);
        dest.writeInt(this.filterAlphas.size());
        for(Map.Entry<EffectType,Float> entry:this.filterAlphas.entrySet()) {
            dest.writeString(entry.getKey().name());
            dest.writeFloat(entry.getValue());
        }
        dest.writeInt(this.backgroundType);
        dest.writeFloat(this.blurRadius);
        dest.writeInt(this.backgroundColor);
        dest.writeInt(this.fillMode);
        dest.writeInt(this.patternSubType);
        dest.writeInt(this.backgroundImageType);
        dest.writeString(this.backgroundImagePath);
        dest.writeFloat(this.speed);
        dest.writeParcelable(this.music, flags);
        dest.writeByte((byte)(this.muted ? 1 : 0));
        dest.writeInt(this.patternMainType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the mask bit by bit: 0x1 when all text was changed, then one bit for each setting
     * that differs from its default and for each item kind present on itemHost; a null itemHost
     * skips the text and sticker bits. For example, a chosen music track and a speed of 1.5 add
     * 0x4 and 0x100.
     */
    public int computeChangeFlags(ItemHost itemHost, boolean textAllModified, List<Integer> editStickerId) {
        int k = textAllModified ? 1 : 0;
        // The ratio type counts as changed when it isn't 2, even though the field starts at 3, so
        // this bit is set by default.
        if(this.ratioType != 2) k |= 0x2;

        if (this.music != null)
            k |= 0x4;

        // The blur check is reached only when the type is the default, which is the blur-content
        // type, so 0x10 marks only a changed blur radius and is never set together with 0x8.
        if(this.backgroundType != defaultBackgroundType)
            k |= 0x8;
        else if(this.backgroundType == VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT.getId() && this.blurRadius != 2.0f)
            k |= 0x10;

        if(this.filterInfo.getFilterId() != 0)
            k |= 0x20;

        if(itemHost != null) {
            if (itemHost.hasTextItem())
                k |= 0x40;
            if (itemHost.hasStickerItem())
                k |= 0x80;
        }

        if (this.speed != 1.0f)
            k |= 0x100;

        // Any rotation away from normal, or either flip, sets the same single bit.
        if(rotation != Rotation.NORMAL.asInt() || flipHorizontal || flipVertical)
            k |= 0x200;

        if (cropRect != null)
            k |= 0x400;

        if (muted)
            k |= 0x1000;

        return k;
    }

}
