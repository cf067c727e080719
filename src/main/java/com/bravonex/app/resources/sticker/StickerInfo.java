/*
 * Represents one sticker pack resource and turns a server JSON pack object into it via a Gson
 * StickerBean. Parsing derives the price, lock and archive states, the preview image URLs and the
 * expected archive file names. Instances move between components by Parcel or as Gson JSON, and
 * build a localized display name on first use. As a DialogHost it shows a detail preview dialog;
 * its download callback records the pack and hands it back to the host activity as the result.
 * Storage and lookups go through the StickerResourceManager singleton and StickerUtils.
 */
package com.bravonex.app.resources.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.adapter.DetailItemAdapter;
import com.bravonex.app.videoedit.activity.MainProcessDialogActivity;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.LocaleUtils;
import com.bravonex.baselib.dialogs.DialogHost;
import com.bravonex.baselib.gridlog.LockStateCode;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.support.PriceFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class StickerInfo extends BaseResourcesInfo implements ResourceRepository, DialogHost {

	/**
	 * Empty instance used by the parcel creator and by parserJson4Sticker before fields are
	 * filled. The 1 passed to the base matches what getMaterialType returns.
	 */
	public StickerInfo() {
		super(1);

	}

	/**
	 * Builds a pack from values held in the app rather than parsed JSON. It sets archive state 3,
	 * the same value parserJson4Sticker gives entries flagged is_local, and type 1 rather than the
	 * "new" value 2.
	 */
	public StickerInfo(
			String id,
			String nativeName,
			String packageName,
			int stickerBg,
			int nativeIconId,
			int[] iconResGroup) {
		super(1);
		this.id = id;
		this.nativeName = nativeName;
		this.stickerBg = stickerBg;
		this.packageName = packageName;
		this.nativeIconId = nativeIconId;
		archieveState = 3;
		this.type = 1;
		this.iconResGroup = iconResGroup;
	}

	public static final Parcelable.Creator<StickerInfo> CREATOR =
			new Parcelable.Creator<StickerInfo>() {
				// Reads the base fields first, then this class's fields in exactly the order
				// writeToParcel writes them. Adding or reordering a field means changing both
				// methods together, or every later value is read from the wrong slot.
				public StickerInfo readFromParcel(Parcel in) {
					StickerInfo stickerDes = new StickerInfo();
					stickerDes.baseCreateFromParcel(in);
					stickerDes.nativeName = in.readString();
					stickerDes.nativeIconId = in.readInt();
					stickerDes.stickerBg = in.readInt();
					stickerDes.displayNameMap = (HashMap<String, String>) in.readHashMap(HashMap.class.getClassLoader());
					stickerDes.logoUrl = in.readString();
					stickerDes.bannerUrl = in.readString();
					stickerDes.order = in.readInt();
					stickerDes.createTime = in.readLong();
					stickerDes.previewUrl = in.createStringArray();
					stickerDes.displayName = in.readString();
					return stickerDes;
				}

				public StickerInfo createFromParcel(Parcel in) {
					return readFromParcel(in);
				}

				public StickerInfo[] newStickerArray(int size) {
					return new StickerInfo[size];
				}

				@Override
				public StickerInfo[] newArray(int size) {
					return newStickerArray(size);
				}
			};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(nativeName);
		parcel.writeInt(nativeIconId);
		parcel.writeInt(stickerBg);
		parcel.writeMap(displayNameMap);
		parcel.writeString(logoUrl);
		parcel.writeString(bannerUrl);
		parcel.writeInt(order);
		parcel.writeLong(createTime);
		parcel.writeStringArray(previewUrl);
		parcel.writeString(displayName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Resolves the name once and caches it in displayName. The map key is the lowercased country
	 * of the current locale, not its language. A Brazilian locale looks up "br", and a missing key
	 * falls back to "en". A name already set from JSON wins, so the map is then never consulted.
	 */
	public String getDisplayName() {
		if (TextUtils.isEmpty(displayName)) {
			String cur = LocaleUtils.getCurrentLocale().getCountry().toLowerCase();
			if (cur == null || !displayNameMap.containsKey(cur)) {
				cur = "en";
			}
			displayName = displayNameMap.get(cur);
		}
		return displayName;
	}

	/**
	 * Fills desc, or a new instance when desc is null, from one pack object. It returns null when
	 * the object is null, when Gson cannot map it, or when the preview base URL cannot be decoded.
	 */
	public static StickerInfo parserJson4Sticker(JSONObject jsonObject, StickerInfo desc, boolean fromDownload) {
		if (jsonObject == null) {
			return null;
		}
		StickerBean bean = null;
		try {
			bean = new Gson().fromJson(jsonObject.toString(), StickerBean.class);
			if (desc == null) {
				desc = new StickerInfo();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (bean == null || desc == null) {
			return null;
		}

		desc.id = bean.getId();
		desc.versionCode = bean.getVersion();
		desc.packageName = bean.getPkgName();
		desc.archivesUrl = TextUtils.isEmpty(bean.getPath()) ? null : bean.getPath();
		desc.price = String.valueOf(bean.getPrice());
		desc.localPrice = !TextUtils.isEmpty(desc.price) && !"0".equals(desc.price)
				? String.format("USD $ %s", desc.price) : "";
		desc.localPrice = PriceFormatter.format(desc.price);
		// A zero point value becomes an empty string. Any other value is truncated to an int
		// first, so 5.0 gives "5" rather than "5.0".
		desc.points = bean.getPoints() == 0 ? "" : String.valueOf((int) bean.getPoints());
		desc.product_id = bean.getProduct_id();
		desc.setValueType(bean.getType());

		if (bean.getIs_new() == 1) {
			desc.type = 2;
		}
		// The order decides the outcome. A local pack only gets archive state 3 and its lock state
		// is left untouched. Otherwise an unlocked pack gets lock state 3, and a locked one gets 2
		// only when its value type is 0. Every other case keeps whatever lock state desc already
		// had.
		if (bean.getIs_local() == 1) {
			desc.archieveState = 3;
		} else if (ResourceLockUtils.isUnlocked(desc)) {
			desc.setLockState(3);
		} else if (desc.getValueType() == 0) {
			desc.setLockState(2);
		}
		desc.logoUrl = TextUtils.isEmpty(bean.getIcon()) ? null : bean.getIcon();
		// A positive native icon id overrides the server icon and leaves logoUrl empty. Only a
		// desc passed in by the caller can have one, since a fresh instance starts at 0.
		if (desc.nativeIconId > 0) {
			desc.logoUrl = "";
		}
		desc.bannerUrl = TextUtils.isEmpty(bean.getBanner()) ? null : bean.getBanner();
		desc.archivesSize = bean.getPkg_size();
		desc.displayName = bean.getName();
		if (bean.getPreview() != null) {
			String bgColor = bean.getPreview().getBgcolor();
			try {
				// Any parse failure, including a missing colour string, falls back to the field's
				// default of 0xFFFFFF.
				desc.stickerBg = Color.parseColor(bgColor);
			} catch (Exception e) {
				desc.stickerBg = 0xFFFFFF;
			}
			int imageCount = bean.getPreview().getCount();
			String path = bean.getPreview().getBase_url();
			if (imageCount > 0 && !TextUtils.isEmpty(path)) {

				String baseURL;
				try {
					baseURL = URLDecoder.decode(path, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
				desc.archivesContent = new String[imageCount];
				desc.previewUrl = new String[imageCount];

				// Preview images are numbered from 1, zero-padded to two digits below 10.
				for (int i = 0; i < imageCount; i++) {
					// With a count of 12 and a base of "p/", i=0 gives "p/01.png", i=8 gives
					// "p/09.png" and i=9 switches to %d for "p/10.png". archivesContent keeps only
					// the part after the last slash, such as "01.png", which is what verifyArchive
					// later checks against.
					String itemFormat = (i) < 9 ? "%s%02d.png" : "%s%d.png";
					desc.previewUrl[i] = String.format(Locale.US, itemFormat, baseURL, i + 1);
					desc.archivesContent[i] =
							desc.previewUrl[i].substring(desc.previewUrl[i].lastIndexOf("/") + 1);
				}
			}
		}

		// Computed only after every other field is filled, because the path is derived from desc
		// itself.
		desc.archivesPath = ResourceInfoHelper.getDownloadPath(desc);

		// The archive is checked on disk only while the state is still -1. A local pack, which
		// already has 3, skips the check. The result comes from the version, the download path and
		// the expected file names.
		if (desc.archieveState == -1) {
			desc.archieveState = StickerUtils.verifyArchive(desc.versionCode, desc.archivesPath, desc.archivesContent);
		}
		return desc;
	}

	@Override
	public String getDecompressedPath() {
		return null;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	public static StickerInfo fromJson(String jsonStr) {
		return new Gson().fromJson(jsonStr, StickerInfo.class);
	}

	@Override
	public String getSavePath() {
		return null;
	}

	@Override
	public int getMaterialType() {
		return 1;
	}

	public String nativeName;

	public int stickerBg = 0xFFFFFF;
	public HashMap<String, String> displayNameMap = new HashMap<>();
	public int[] iconResGroup;
	public String bannerUrl;
	public int order;
	public long createTime;
	public String[] previewUrl;
	private String displayName;

	@Override
	public void onDlgShow(final FragmentActivity hostActivity) {
		DetailItemAdapter adapter = new DetailItemAdapter(hostActivity);
		adapter.setItems(new StickerInfo[] {this});
		ToponRewardedAdLoader rewardedAdLoader = null;
		// Only this host activity supplies an ad loader; any other host passes null to the dialog.
		if (hostActivity instanceof MainProcessDialogActivity) {
			rewardedAdLoader = ((MainProcessDialogActivity) hostActivity).getAdLoader();
		}
		DetailPreviewDlgFragment dlg =
				DetailPreviewDlgFragment.newInstance(
						this,
						LockStateCode.getLockStateCode(this),
						1,
						adapter,
						rewardedAdLoader,
						null);
		dlg.setDetailListener(
				new BaseDetailDialog.SelectListener<StickerInfo>() {
					@Override
					public void onDownloaded(StickerInfo resourceInfo, String path) {
						if (resourceInfo == null) {
							return;
						}
						// The download is recorded and the last package saved before the host
						// check, so both happen even if the activity is already finishing. Only a
						// live host receives this pack as the "extra_resource_info" result and is
						// then finished.
						StickerResourceManager.markDownloaded(resourceInfo, path);

						if (!TextUtils.isEmpty(resourceInfo.packageName)) {
							AppConfig.saveLastPackage(resourceInfo.packageName);
						}

						if (hostActivity == null || hostActivity.isFinishing()) {
							return;
						}

						Intent intent = new Intent();
						intent.putExtra("extra_resource_info", resourceInfo);

						hostActivity.setResult(Activity.RESULT_OK, intent);
						hostActivity.finish();
					}

					@Override
					public void onUse(StickerInfo resourceInfo) {

					}
				});

		DialogUtils.showDialog(hostActivity.getSupportFragmentManager(), dlg, getFragmentTag());
	}

	@Override
	public String getFragmentTag() {
		return DetailPreviewDlgFragment.TAG;
	}

	/**
	 * Downloaded-ness, deletion and adding all delegate to the shared StickerResourceManager, so
	 * every instance sees the same local set.
	 */
	@Override
	public boolean isDownloadedToLocal() {
		return StickerResourceManager.getInstance().containsResource(this);
	}

	@Override
	public boolean isNewResource() {
		return type == 2;
	}

	@Override
	public boolean deleteResourceInfo() {
		return StickerResourceManager.getInstance().deleteStickerResource(this);
	}

	@Override
	public boolean addLocalResourceInfo() {
		return StickerResourceManager.getInstance().addStickerResource(this);
	}

	@Override
	public String getResourceDisplayName() {
		return getDisplayName();
	}

	@Override
	public String getResourceDownloadPath() {
		return StickerUtils.getStickerDir(this);
	}

	@Override
	public boolean isNeedToPayMaterial() {
		// Answers from the shared purchase state, keyed by product_id.
		return PurchaseStatusLiveData.getInstance().isProductPurchased(product_id);
	}

	@Override
	public String getResourceBannerUrl() {
		return bannerUrl;
	}

	@Override
	public int confirmArchiveValid(boolean checkArch) {
		// Verifies against getResourceDownloadPath, not the archivesPath set during parsing. The
		// checkArch flag is not consulted.
		return StickerUtils.verifyArchive(versionCode, getResourceDownloadPath(), archivesContent);
	}
}
