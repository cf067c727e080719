/*
 * Describes one face sticker: a blank object that is then filled from JSON or a parcel, a built-in
 * sticker identified by an icon id, or a local archive. parseJsonForFaceSticker copies the server
 * fields and chooses the archive state from local checks. writeToParcel and CREATOR move the same
 * fields, in the same order, after the base fields. Download bookkeeping is delegated to the
 * FaceStickerManager and FreeCropFaceStickerManager singletons, and getDisplayNanme chooses a
 * localized name from displayNameMap.
 */
package com.bravonex.imagelib.resources.facesticker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.baselib.common.LocaleUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.cyberagent.android.gpuimage.face.DefaultFaceStickerHelper;

import org.json.JSONObject;

public class FaceStickerInfo extends BaseResourcesInfo implements ResourceRepository {
    /**
     * Parsing defaults timeLimit to 0, which equals INFO_LIMIT_DEFAULT.
     */
    public static final int INFO_LIMIT_DEFAULT = 0;
    public static final int INFO_TIME_LIMIT = 1;
    /**
     * The read order mirrors writeToParcel field by field, so a new field must be added at the
     * same position in both. hasDigFace, hasFreeCrop, has3DSticker and wowType are not parceled,
     * so a copy read back gets the constructor defaults: wowType 0 and the booleans false.
     */
    public static final Parcelable.Creator<FaceStickerInfo> CREATOR = new Parcelable.Creator<FaceStickerInfo>() {
        @Override
        public FaceStickerInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public FaceStickerInfo[] newArray(int size) {
            return createArray(size);
        }

        public FaceStickerInfo[] createArray(int size) {
            return new FaceStickerInfo[size];
        }

        public FaceStickerInfo readFromParcel(Parcel parcel) {
            FaceStickerInfo object = new FaceStickerInfo();
            object.baseCreateFromParcel(parcel);
            object.logoUrl = parcel.readString();
            object.author = parcel.readString();
            object.nativeIconId = parcel.readInt();
            object.hasVoice = parcel.readInt();
            object.localPath = parcel.readString();
            object.timeLimit = parcel.readInt();
            // The HashMap class loader is enough here because the map holds only String keys and
            // values.
            object.displayNameMap = parcel.readHashMap(HashMap.class.getClassLoader());
            object.big225IconUrl = parcel.readString();
            object.timeLimitBgColor = parcel.readString();
            object.limitEndTime = parcel.readString();
            object.frontCameraHintStringID = parcel.readString();
            object.rearCameraHintStringID = parcel.readString();
            object.externalLinkStatus = parcel.readInt();
            object.externalBtnColor = parcel.readString();
            object.externalTextColor = parcel.readString();
            object.externalText = parcel.readString();
            object.externalLink = parcel.readString();
            object.externalJumpWay = parcel.readInt();
            return object;
        }
    };
    public String big225IconUrl;
    public String externalBtnColor;
    public int externalJumpWay;
    public String externalLink;
    public int externalLinkStatus;
    public String externalText;
    public String externalTextColor;
    public String frontCameraHintStringID;
    public boolean hasDigFace;
    public boolean hasFreeCrop;
    public int hasVoice;
    public boolean has3DSticker;
    public String limitEndTime;
    public String localPath;
    public String rearCameraHintStringID;
    public String timeLimitBgColor;
    public int wowType;
    /**
     * Keyed by the keys of the JSON "name" object; getDisplayNanme looks up the lowercase country,
     * then "en", then "default".
     */
    public HashMap<String, String> displayNameMap;
    public int timeLimit;

    public FaceStickerInfo() {
        super(RESOURCE_KIND_FACESTICKER);
        this.wowType = 0;
        this.displayNameMap = new HashMap();
    }

    /**
     * A built-in sticker identified by a native icon resource id. It is marked NATIVE_EXISTS, so
     * no download is needed.
     */
    public FaceStickerInfo(String id, String packageName, int nativeIconId) {
        super(RESOURCE_KIND_FACESTICKER);
        this.wowType = 0;
        this.displayNameMap = new HashMap();
        this.id = id;
        this.packageName = packageName;
        this.nativeIconId = nativeIconId;
        this.archieveState = RESOURCE_STATE_NATIVE_EXISTS;
        this.hasVoice = 0;
        this.timeLimit = 0;
    }

    /**
     * A sticker whose archive is already on disk. packageName is set to the id, and free-crop
     * support is turned on.
     */
    public FaceStickerInfo(String id, String archivesPath, String logoUrl) {
        super(RESOURCE_KIND_FACESTICKER);
        this.wowType = 0;
        this.displayNameMap = new HashMap();
        this.archieveState = RESOURCE_STATE_NATIVE_EXISTS;
        this.id = id;
        this.packageName = id;
        this.archivesPath = archivesPath;
        this.logoUrl = logoUrl;
        this.hasFreeCrop = true;
        this.has3DSticker = false;
        this.timeLimit = 0;
    }

    /**
     * Reuses info when one is given. Its displayNameMap is not cleared, so new names are merged
     * into the old ones. The archive state is chosen by the first check that matches: a non-empty
     * localPath, then a built-in default sticker, then a ready sticker directory, and otherwise
     * NEED_DOWNLOAD.
     */
    public static FaceStickerInfo parseJsonForFaceSticker(JSONObject json, FaceStickerInfo info, boolean freeCrop) {
        if (json == null) {
            return null;
        }
        FaceStickerInfo result = info;
        if (info == null) {
            result = new FaceStickerInfo();
        }
        result.id = json.optString("identifier");
        result.author = json.optString("author");
        result.packageName = json.optString("identifier");
        // "pinned": 1 makes the entry NEW, which both list classes place first; any other value or
        // a missing key gives COMMON.
        if (json.optInt("pinned") == 1) {
            result.type = RESOURCE_TYPE_NEW;
        } else {
            result.type = RESOURCE_TYPE_COMMON;
        }
        result.archivesUrl = json.optString("path");
        result.archivesSize = json.optInt("zip_size");
        JSONObject icons = json.optJSONObject("icons");
        if (icons != null) {
            result.logoUrl = icons.optString("url_165");
            result.big225IconUrl = icons.optString("url_225");
        }
        result.archivesUrl = json.optString("path");
        result.timeLimitBgColor = json.optString("time_limit_background_color");
        result.limitEndTime = json.optString("endTime");
        result.wowType = json.optInt("wow_type");
        // Only a value whose string form is "1" counts, so both "1" and 1 are true and anything
        // else is false.
        result.hasDigFace = "1".equals(json.optString("isDigFace"));
        // Only an unlockType of 1 changes the lock state; other values leave any earlier lock
        // state as it was.
        if (json.optInt("unlockType", 0) == 1) {
            result.setLockState(2);
        }
        // archivesPath is derived from packageName before the state checks below, so it is set
        // before isStickerReady runs.
        result.archivesPath = FaceStickerHelper.getStickerDir(result.packageName);
        // A fresh object has a null localPath, so this branch can only match when a reused info
        // already carried a localPath.
        if (!TextUtils.isEmpty(result.localPath)) {
            result.archieveState = RESOURCE_STATE_NATIVE_EXISTS;
        } else if (DefaultFaceStickerHelper.isLocalSticker(result.id)) {
            result.archieveState = RESOURCE_STATE_NATIVE_EXISTS;
        } else if (FaceStickerHelper.isStickerReady(result, false)) {
            result.archieveState = RESOURCE_STATE_OK;
        } else {
            result.archieveState = RESOURCE_STATE_NEED_DOWNLOAD;
        }
        result.hasVoice = json.optInt("isVoice", 0);
        result.timeLimit = json.optInt("timeLimit", 0);
        JSONObject names = json.optJSONObject("name");
        if (names != null) {
            Iterator iterator = names.keys();
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                String value = names.optString(key);
                if (key == null || value == null) continue;
                result.displayNameMap.put(key, value);
            }
        }
        result.externalLinkStatus = json.optInt("external_link_status");
        result.externalBtnColor = json.optString("external_btn_color");
        result.externalTextColor = json.optString("external_text_color");
        result.externalText = json.optString("external_text");
        result.externalLink = json.optString("external_link");
        result.externalJumpWay = json.optInt("external_jump_way");
        return result;
    }

    /**
     * Returns the result of FaceStickerManager.removeDownloaded for this sticker.
     */
    @Override
    public boolean addLocalResourceInfo() {
        return FaceStickerManager.getInstance().removeDownloaded(this);
    }

    @Override
    public int confirmArchiveValid(boolean withZipFile) {
        // Returns 2 when the sticker is ready, checking the zip too if withZipFile is set, and 1
        // otherwise.
        if (FaceStickerHelper.isStickerReady(this, withZipFile)) {
            return 2;
        }
        return 1;
    }

    @Override
    public boolean deleteResourceInfo() {
        // The free-crop manager is tried only when FaceStickerManager.addDownloaded returns false,
        // because || stops at the first true.
        if (FaceStickerManager.getInstance().addDownloaded(this) || FreeCropFaceStickerManager.getInstance().addDownloaded(this)) {
            return true;
        }
        return false;
    }

    @Override
    public String getDecompressedPath() {
        return null;
    }

    /**
     * Tries the current country lowercased, then "en", then "default". An empty or missing name
     * falls back to packageName. With {"en":"Cat","default":"Kitty"} and country "fr", the result
     * is "Cat"; with {"fr":""} and country "fr", it is packageName.
     */
    public String getDisplayNanme() {
        String key = "default";
        String country = LocaleUtils.getCurrentLocale().getCountry().toLowerCase();
        if (country != null && this.displayNameMap.containsKey(country)) {
            key = country;
        } else {
            country = key;
            if (this.displayNameMap.containsKey("en")) {
                country = "en";
            }
            key = country;
            if (!this.displayNameMap.containsKey(country)) {
                key = "default";
            }
        }
        String name = this.displayNameMap.get(key);
        String displayName = name;
        if (TextUtils.isEmpty(name)) {
            displayName = this.packageName;
        }
        return displayName;
    }

    @Override
    public int getMaterialType() {
        return 1000;
    }

    @Override
    public String getResourceBannerUrl() {
        return this.logoUrl;
    }

    @Override
    public String getResourceDisplayName() {
        return this.getDisplayNanme();
    }

    @Override
    public String getResourceDownloadPath() {
        return FaceStickerHelper.getStickerDir(this.packageName);
    }

    @Override
    public String getSavePath() {
        return null;
    }

    @Override
    public boolean isDownloadedToLocal() {
        // The sticker counts as downloaded when either manager holds it.
        if (FaceStickerManager.getInstance().containsResource(this) || FreeCropFaceStickerManager.getInstance().containsResource(this)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return true;
    }

    @Override
    public boolean isNewResource() {
        // NEW is the type set from "pinned": 1 during parsing.
        if (this.type == RESOURCE_TYPE_NEW) {
            return true;
        }
        return false;
    }

    public boolean isPosterWow() {
        if (this.wowType == 1) {
            return true;
        }
        return false;
    }

    public boolean isBlingFilter(){
        if (this.wowType == 2) {
            return true;
        }
        return false;
    }

    /**
     * True only for a numeric id of 10000 or more: "10500" gives true, "9999" gives false. A null
     * or non-numeric id such as "abc" makes parseInt throw, and the catch returns false.
     */
    public boolean isWowClip() {
        boolean bl = false;
        try {
            if (Integer.parseInt(this.id) >= 10000) {
                bl = true;
            }
            return bl;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Must stay in step with readFromParcel in CREATOR, after the base fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.logoUrl);
        parcel.writeString(this.author);
        parcel.writeInt(this.nativeIconId);
        parcel.writeInt(this.hasVoice);
        parcel.writeString(this.localPath);
        parcel.writeInt(this.timeLimit);
        parcel.writeMap(this.displayNameMap);
        parcel.writeString(this.big225IconUrl);
        parcel.writeString(this.timeLimitBgColor);
        parcel.writeString(this.limitEndTime);
        parcel.writeString(this.frontCameraHintStringID);
        parcel.writeString(this.rearCameraHintStringID);
        parcel.writeInt(this.externalLinkStatus);
        parcel.writeString(this.externalBtnColor);
        parcel.writeString(this.externalTextColor);
        parcel.writeString(this.externalText);
        parcel.writeString(this.externalLink);
        parcel.writeInt(this.externalJumpWay);
    }
}
