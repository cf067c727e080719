/*
 * Builds and sends the edit-page event grid_edit_android, recording page type, act, stay time, a
 * face-detect flag, photo and video counts and a tool source. The counts and tool source are
 * captured from ImageContainer and AppChannelUtils when the object is built, while stay time comes
 * from static timers shared by all instances. An instance can be sent again through setAct with a
 * new act. It is Parcelable, so it can travel between Android components with its captured values;
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.bravonex.app.infoc.gridplus;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.gridlog.BaseEvent;

public class grid_edit_android extends BaseEvent implements Parcelable {

    private final byte pageType;
    private byte act;
    private int stayTime;
    private final byte faceDetect;
    private final byte photoCount;
    private final byte videoCount;
    private final byte toolSource;

    /**
     * Static, so a single edit timer and a single page timer are shared by every instance.
     */
    private static long editStartMillis;
    private static long pageStartMillis;
    private static long pageEndMillis;

    /**
     * Defaults faceDetect to 2.
     */
    public grid_edit_android(byte pageType, byte act, int stayTime) {
        this(pageType, act, stayTime, (byte) 2);
    }

    public grid_edit_android(byte pageType, byte act, int stayTime,
                             byte faceDetect) {
        this.pageType = pageType;
        this.act = act;
        this.stayTime = stayTime;
        this.faceDetect = faceDetect;
        // Counts are taken only for the acts listed in countPhotos and countVideos, and page type
        // 18 always reports one video regardless of act.
        photoCount = (byte) countPhotos(act);
        if (this.pageType == 18)
            videoCount = 1;
        else
            videoCount = (byte) countVideos(act);
        toolSource = getToolSource();
    }

    /**
     * Seconds since startEditTimer; before its first call the start is 0, so the result is the
     * current time in whole seconds.
     */
    public static int getEditElapsedSeconds() {
        return (int) ((System.currentTimeMillis() - editStartMillis) / 1000);
    }

    public static void startEditTimer() {
        editStartMillis = System.currentTimeMillis();
    }

    public static void startPageTimer() {
        pageStartMillis = System.currentTimeMillis();
    }

    /**
     * Returns whole seconds since startPageTimer and clears the start, so a second stop without a
     * new start measures from 0.
     */
    public static int stopPageTimer() {
        pageEndMillis = System.currentTimeMillis();
        int elapsed = (int) ((pageEndMillis - pageStartMillis) / 1000);
        pageStartMillis = 0;
        return elapsed;
    }

    @Override
    public String getEventName() {
        return "grid_edit_android";
    }

    @Override
    public String toString() {
        return "pagetype=" + pageType
                + "&act=" + act
                + "&staytime=" + stayTime
                + "&facedetect=" + faceDetect
                + "&photo_nb=" + photoCount
                + "&video_nb=" + videoCount
                + "&tool_source=" + toolSource
                + "&savetime=0";
    }

    /**
     * Modes 7 and 9 and the value 1001 map to 3, and mode 10 and 1000 map to 4, which
     * getPrimaryPageType and getSecondaryPageType rely on. Mode 5 gives 21 in batch processing and
     * 2 otherwise, and unlisted modes give 0.
     */
    public static byte mapToPageType(int mode) {
        int pageType = 0;
        switch (mode) {
            case 0:
                pageType = 1;
                break;
            case 1:
                pageType = 6;
                break;
            case 3:
                pageType = 8;
                break;
            case 4:
                pageType = 7;
                break;
            case 5:
                pageType = ImageContainer.getInstance().isBatchProcessingMode() ? 21 : 2;
                break;
            case 6:
                pageType = 5;
                break;
            case 7:
            case 9:
            case 1001:
                pageType = 3;
                break;
            case 10:
            case 1000:
                pageType = 4;
                break;
            case 14:
                pageType = 10;
                break;
            case 15:
                pageType = 11;
                break;
            case 16:
                pageType = 14;
                break;
            default:
                pageType = 0;
                break;
        }
        return (byte) pageType;
    }

    public static byte getPageTypeFromMode() {
        return mapToPageType(AppConfig.mode);
    }

    public static byte getPrimaryPageType() {
        return mapToPageType(1001);
    }

    public static byte getSecondaryPageType() {
        return mapToPageType(1000);
    }

    /**
     * Counts images without an attachment, and only for acts 2, 14 and 21 to 28; any other act, or
     * a null or empty array, gives 0. countVideos uses the same act list but counts images that
     * have an attachment.
     */
    private static int countPhotos(byte act) {
        if (act == 2 || act == 14 || act == 21 || act == 22
                || act == 23 || act == 24 || act == 25 || act == 26 || act == 27 || act == 28) {
            EditImage[] images = ImageContainer.getInstance().getImages();
            if (images == null || images.length == 0) {
                return 0;
            }
            int count = 0;
            for (EditImage image : images) {
                if (!image.hasAttachment()) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    private static int countVideos(byte act) {
        if (act == 2 || act == 14 || act == 21 || act == 22
                || act == 23 || act == 24 || act == 25 || act == 26 || act == 27 || act == 28) {
            EditImage[] images = ImageContainer.getInstance().getImages();
            if (images == null || images.length == 0) {
                return 0;
            }
            int count = 0;
            for (EditImage image : images) {
                if (image.hasAttachment()) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Must run after pageType is set, because a channel code of -1 falls back to mapping pageType.
     */
    private byte getToolSource() {
        byte channelCode = AppChannelUtils.getChannel();
        if (channelCode != -1) {
            return channelCode;
        }
        return mapToolSource(pageType);
    }

    public void reportNow() {
        reportImmediately();
    }

    /**
     * Uses the mode-derived page type and -1 for both stay time and face detect, then sends at
     * once.
     */
    public static void reportPage(byte act) {
        grid_edit_android event = new grid_edit_android(getPageTypeFromMode(), act, -1, (byte) -1);
        event.reportNow();
    }

    /**
     * Acts 2, 3, 4, 10 and 11 refresh stayTime from the edit timer before the act is replaced and
     * the same object is sent again.
     */
    public void setAct(byte act) {
        if (act == 2 || act == 3 || act == 4  || act == 10 || act == 11) {
            stayTime = getEditElapsedSeconds();
        }
        this.act = act;
        reportImmediately();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The static timers are not written, so a restored instance keeps only these seven values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(pageType);
        dest.writeByte(act);
        dest.writeInt(stayTime);
        dest.writeByte(faceDetect);
        dest.writeByte(photoCount);
        dest.writeByte(videoCount);
        dest.writeByte(toolSource);
    }

    public static final Parcelable.Creator<grid_edit_android> CREATOR = new Parcelable.Creator<grid_edit_android>() {
        @Override
        public grid_edit_android createFromParcel(Parcel source) {
            return new grid_edit_android(source);
        }

        @Override
        public grid_edit_android[] newArray(int size) {
            return new grid_edit_android[size];
        }
    };

    /**
     * Restores the stored counts and tool source instead of recomputing them from the current
     * image container.
     */
    private grid_edit_android(Parcel in) {
        pageType = in.readByte();
        act = in.readByte();
        stayTime = in.readInt();
        faceDetect = in.readByte();
        photoCount = in.readByte();
        videoCount = in.readByte();
        toolSource = in.readByte();
    }

    /**
     * Uses its own table, different from the result-page one: page type 1 gives 4, types 3 and 4
     * give 1, 11 gives 13, 18 gives 5, and unlisted types give 0.
     */
    private static byte mapToolSource(int pageType) {
        int toolSource = 0;
        switch (pageType) {
            case 1:
                toolSource = 4;
                break;
            case 2:
                toolSource = 5;
                break;
            case 3:
            case 4:
                toolSource = 1;
                break;
            case 5:
                toolSource = 6;
                break;
            case 6:
                toolSource = 7;
                break;
            case 7:
                toolSource = 8;
                break;
            case 8:
                toolSource = 9;
                break;
            case 9:
                toolSource = 10;
                break;
            case 11:
                toolSource = 13;
                break;
            case 18:
                toolSource = 5;
                break;
            default:
                toolSource = 0;
                break;
        }
        return (byte) toolSource;
    }
}
