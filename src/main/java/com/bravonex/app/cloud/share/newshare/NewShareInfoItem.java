/*
 * Serializable description of one produced share file. It is passed between screens as the
 * "share_info" intent extra and read back with fromIntent. It holds the path and a File built from
 * it, a numeric type that selects video (3), GIF (10) or still-image handling, cloud, source,
 * format and quality settings, and report values. getMimeType, getUri and getFileSizeText derive
 * sharing and display data from the type, path and file.
 */
package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravonex.app.cloud.share.newshare.adcard.ItemCountProvider;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.BitmapPool;
import com.bravonex.cloudlib.common.UriUtils;

import java.io.File;
import java.io.Serializable;

public class NewShareInfoItem implements ItemCountProvider, Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -1216559863831843010L;

    private String path;

    private int type;
    private File file;
    private boolean isCloud = false;
    private int sourceCode = 0;
    private byte formatType = 0;
    /**
     * 500 applies only to the no-argument constructor; the other constructors store the quality
     * they are passed, and the two-argument one passes 0.
     */
    private int quality = 500;
    private byte watermark = 0;
    private int feature = 0;
    // Report fields of the result page event (GridNewResultPage.build).
    private boolean isDouble;
    private boolean isMeme;
    private int filter;
    private int instafit;
    private byte share;
    private byte eyefaceBarYn;
    private int swipeNb;
    private int layoutId = 0;
    private boolean isSelected = false;

    private String extraText;
    private boolean isDirectShare;
    private int pageVersion;
    private String genericFunc;

    public NewShareInfoItem(){    }

    /**
     * file is built only for a non-null path, so getUri and getFileSizeText see a null file
     * otherwise.
     */
    public NewShareInfoItem(String path, int type, boolean isFrom,
                            boolean isCloud, int sourceCode, byte formatType, int quality, boolean isDirectShare){
        this.path = path;
        this.type = type;
        this.isCloud = isCloud;
        this.sourceCode = sourceCode;
        this.formatType = formatType;
        this.quality = quality;
        this.isDirectShare = isDirectShare;
        if (path != null) {
            file = new File(path);
        }
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Delegates with quality 0 rather than the field default of 500, and with direct share off.
     */
    public NewShareInfoItem(String path, int type){
        this(path, type, false, false, 0, (byte) 0, 0);
    }

    public NewShareInfoItem(String path, int type, boolean isFrom,
                            boolean isCloud, int sourceCode, byte formatType, int quality){
        this(path, type, isFrom, isCloud, sourceCode, formatType, quality, false);
    }

    /**
     * The File is rebuilt only for a non-empty path; for null or empty the earlier File is kept
     * while path changes.
     */
    public void setPath(String path){
        this.path = path;
        if(!TextUtils.isEmpty(path)) {
            file = new File(this.path);
        }
    }

    public String getPath() {
        return path;
    }

    public String getTypeName() {
        return AppConfig.getTypeName(type);
    }

    public Uri getUri() {
        return UriUtils.getUri(file);
    }

    public boolean isGifType() {
        return type == 10;
    }

    @Override
    public int getCount() {
        return 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isVideoType() {
        return type == 3;
    }

    public boolean isCloud() {
        return isCloud;
    }

    public int getSourceCode() {
        return sourceCode;
    }

    public byte getFormatType() {
        return formatType;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Returns null for a null intent, a missing extra, or an extra of another Serializable type.
     * The instanceof check alone would also reject null.
     */
    public static NewShareInfoItem fromIntent(Intent intent) {
        if (intent != null) {
            Serializable serial = intent.getSerializableExtra("share_info");
            if (serial != null && serial instanceof NewShareInfoItem) {
                return (NewShareInfoItem)serial;
            }
        }
        return null;
    }

    public String getFileSizeText() {
        // A file that does not exist is formatted as size 0; a null file gives an empty string.
        if (file != null) {
            return BitmapPool.formatSize(file.exists() ? file.length() : 0);
        }
        return "";
    }

    public int getFeature() {
        return feature;
    }

    public byte getWatermark() {
        return watermark;
    }

    public boolean isDouble() {
        return isDouble;
    }

    public boolean isMeme() {
        return isMeme;
    }

    public int getFilter() {
        return filter;
    }

    public int getInstafit() {
        return instafit;
    }

    public byte getShare() {
        return share;
    }

    public byte getEyefaceBarYn() {
        return eyefaceBarYn;
    }

    public int getSwipeNb() {
        return swipeNb;
    }


    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getExtraText() {
        return extraText;
    }

    public boolean isDirectShare() {
        return isDirectShare;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDirectShare(boolean isDirectShare) {
        this.isDirectShare = isDirectShare;
    }

    public NewShareInfoItem setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        return this;
    }

    /** Which result card this is: 1 for the first card the page shows, counting up. */
    public void setPageVersion(int pageVersion) {
        this.pageVersion = pageVersion;
    }

    /** The tool that produced the file, handed back to the home screen for "try again". */
    public String getGenericFunc() {
        return genericFunc;
    }

    public void setGenericFunc(String genericFunc) {
        this.genericFunc = genericFunc;
    }

    public String getMimeType() {
        // The type takes precedence over the extension, so a video type gives mp4 even for a
        // ".png" path. Otherwise a ".png" suffix in any case gives image/png, and anything else,
        // including a null path, gives image/jpeg. Lowercasing uses Locale.US so the result does
        // not depend on the device locale.
        if (isVideoType()) return "video/mp4";
        if (isGifType()) return "image/gif";
        return path != null && path.toLowerCase(java.util.Locale.US).endsWith(".png") ? "image/png" : "image/jpeg";
    }
}
