/*
 * Holds one music package as a resource entry, filled either from a server JSON object or from a
 * Parcel, with its download state set from whether its folder already exists. Most repository
 * callbacks return fixed values; only the banner URL and display name expose data.
 */
package com.bravonex.imagelib.resources.music;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import org.json.JSONObject;

public class MusicInfo extends BaseResourcesInfo implements ResourceRepository {
	public MusicInfo() {
		super(RESOURCE_KIND_MUSIC);
	}

	/**
	 * Entry for a bundled track: it carries a native icon id and starts marked as existing
	 * natively rather than downloaded.
	 */
	public MusicInfo(String id, String name, int iconId) {
        super(3);
        this.id = id;
        this.packageName = name;
        this.nativeIconId = iconId;

		archieveState = RESOURCE_STATE_NATIVE_EXISTS;
	}

	/**
	 * Fills the given object, or a new one when it is null; a null JSON object gives null. A
	 * missing key yields an empty string or 0 from the opt calls, so an absent pinned makes the
	 * entry common and an absent unlockType leaves the lock state untouched.
	 */
	public static MusicInfo parseFromJson(JSONObject jObj, MusicInfo object, boolean newResource) {
		if (jObj == null) return null;

		if (object == null)
			object = new MusicInfo();

		object.id = jObj.optString("id");
		object.packageName = jObj.optString("name");
		object.type = jObj.optInt("pinned") == 1 ? RESOURCE_TYPE_NEW : RESOURCE_TYPE_COMMON;
		object.archivesUrl = jObj.optString("path");
		object.archivesSize = jObj.optInt("zip_size");
		object.logoUrl = jObj.optString("icons");

		if (jObj.optInt("unlockType", 0) == 1) {
			object.setLockState(2);
		}

		// If the name resolves outside the music folder, archivesPath is null and
		// isPackageDownloaded returns false, so the entry needs download.
		object.archivesPath = MusicFiles.getPackageDir(object.packageName);
		if (MusicFiles.isPackageDownloaded(object, false)) {
			object.archieveState = RESOURCE_STATE_OK;
		} else {
			object.archieveState = RESOURCE_STATE_NEED_DOWNLOAD;
		}
		return object;
	}

	@Override
	public String getSavePath() {
		return null;
	}

	@Override
	public String getDecompressedPath() {
		return null;
	}

	@Override
	public int getMaterialType() {
		return 0;
	}

	@Override
	public int confirmArchiveValid(boolean doConfirm) {
		return -1;
	}

	@Override
	public boolean deleteResourceInfo() {
		return false;
	}

	@Override
	public boolean isNewResource() {
		return false;
	}

	@Override
	public boolean isDownloadedToLocal() {
		return false;
	}

	@Override
	public String getResourceDownloadPath() {
		return null;
	}

	@Override
	public boolean addLocalResourceInfo() {
		return false;
	}

	@Override
	public String getResourceBannerUrl() {
		return logoUrl;
	}

	@Override
	public String getResourceDisplayName() {
		return packageName;
	}

	@Override
	public boolean isNeedToPayMaterial() {
		return false;
	}

	public static final Parcelable.Creator<MusicInfo> CREATOR = new Parcelable.Creator<MusicInfo>() {
		public MusicInfo createFromParcel(Parcel source) {
			MusicInfo object = new MusicInfo();

			// Parcel reads are positional: base fields first, then logoUrl, author and
			// nativeIconId in exactly this order.
			object.baseCreateFromParcel(source);
			object.logoUrl = source.readString();
			object.author = source.readString();
			object.nativeIconId = source.readInt();
			return object;
		}

		public MusicInfo[] newArray(int size) {
			return new MusicInfo[size];
		}
	};
}
