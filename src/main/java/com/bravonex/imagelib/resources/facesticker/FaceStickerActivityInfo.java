/*
 * Describes one face-sticker activity entry, filled either from server JSON by
 * parseJsonForActivity or from a Parcel by CREATOR. Apart from the banner URL and the display
 * name, every ResourceRepository method returns a fixed false, 0 or null. FaceStickerActivityList
 * builds these entries while parsing a response.
 */
package com.bravonex.imagelib.resources.facesticker;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceStickerActivityInfo extends BaseResourcesInfo implements ResourceRepository {
    /**
     * readFromParcel reads the base fields first, then id, displayName, wowIds, md5, giftIcon,
     * isAd and title in that exact order. Whatever writes the parcel must use the same sequence,
     * or every later field will be misread.
     */
    public static final Parcelable.Creator<FaceStickerActivityInfo> CREATOR = new Parcelable.Creator<FaceStickerActivityInfo>() {
        @Override
        public FaceStickerActivityInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public FaceStickerActivityInfo[] newArray(int size) {
            return createArray(size);
        }

        public FaceStickerActivityInfo readFromParcel(Parcel parcel) {
            FaceStickerActivityInfo object = new FaceStickerActivityInfo();
            object.baseCreateFromParcel(parcel);
            object.id = parcel.readString();
            object.displayName = parcel.readString();
            // createStringArray allocates the array at the written length, or returns null when a
            // null array was written.
            object.wowIds = parcel.createStringArray();
            object.md5 = parcel.readString();
            object.giftIcon = parcel.readString();
            object.isAd = parcel.readString();
            object.title = parcel.readString();
            return object;
        }

        public FaceStickerActivityInfo[] createArray(int size) {
            return new FaceStickerActivityInfo[size];
        }
    };
    /**
     * displayName is only ever set from a parcel; parseJsonForActivity never fills it.
     */
    String displayName;
    String[] wowIds;
    String md5;
    String giftIcon;
    /**
     * Kept as the raw string from the JSON "is_ad" key; it is never converted to a boolean.
     */
    String isAd;
    String title;

    public FaceStickerActivityInfo() {
        super(RESOURCE_KIND_WOW_ACTIVITY);
    }

    /**
     * Returns null for null JSON. Otherwise it fills and returns the given info, or a new object
     * when info is null. The JSON "name" is stored in author, not displayName, and "md" is stored
     * in md5.
     */
    public static FaceStickerActivityInfo parseJsonForActivity(JSONObject json, FaceStickerActivityInfo info) {
        if (json == null) {
            return null;
        }
        FaceStickerActivityInfo result = info;
        if (info == null) {
            result = new FaceStickerActivityInfo();
        }
        result.id = json.optString("id");
        result.author = json.optString("name");
        JSONArray array = json.optJSONArray("wow_ids");
        // A missing "wow_ids" array makes optJSONArray return null, which leaves wowIds empty.
        int length = array == null ? 0 : array.length();
        result.wowIds = new String[length];
        int i = 0;
        // Runs like a for loop from 0 to length. For ["a","b"] it fills {"a","b"}. When the array
        // is missing, length is 0 and the loop breaks before it ever touches the null array.
        do {
            if (i >= length) break;
            try {
                result.wowIds[i] = array.getString(i);
            }
            catch (JSONException e) {
                // leave the entry null when it cannot be read
            }
            ++i;
        } while (true);
        result.md5 = json.optString("md");
        result.giftIcon = json.optString("gift_icon");
        result.isAd = json.optString("is_ad");
        result.title = json.optString("title");
        return result;
    }

    @Override
    public boolean addLocalResourceInfo() {
        return false;
    }

    /**
     * Always reports 0, whatever withZipFile is.
     */
    @Override
    public int confirmArchiveValid(boolean withZipFile) {
        return 0;
    }

    @Override
    public boolean deleteResourceInfo() {
        return false;
    }

    @Override
    public String getDecompressedPath() {
        return null;
    }

    @Override
    public int getMaterialType() {
        return 0;
    }

    /**
     * logoUrl is never set by this class's JSON parsing, so it holds only what the base class
     * provides.
     */
    @Override
    public String getResourceBannerUrl() {
        return this.logoUrl;
    }

    @Override
    public String getResourceDisplayName() {
        return this.displayName;
    }

    @Override
    public String getResourceDownloadPath() {
        return null;
    }

    @Override
    public String getSavePath() {
        return null;
    }

    @Override
    public boolean isDownloadedToLocal() {
        return false;
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return false;
    }

    @Override
    public boolean isNewResource() {
        return false;
    }
}
