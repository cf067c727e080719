/*
 * Describes one downloadable background resource that is built from server JSON, passed between
 * components as a Parcelable, and able to show its own store detail dialog. parseJson4Bg fills the
 * fields, sets lock and archive state, and derives the preview and content file names. The
 * ResourceRepository methods delegate storage to BackgroundResourcesManager and path checks to
 * BackgroundPaths. writeToParcel and CREATOR must handle the same fields in the same order, and
 * setArchiveInfo reloads the BackgroundDataInfo that the parcel carries as Gson JSON. onDlgShow
 * finishes its host activity with the downloaded resource as the result.
 */
package com.bravonex.app.resources.bg;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter;
import com.bravonex.app.videoedit.activity.MainProcessDialogActivity;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.LocaleUtils;
import com.bravonex.baselib.dialogs.DialogHost;
import com.bravonex.baselib.gridlog.LockStateCode;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.resources.background.BackgroundDataInfo;
import com.bravonex.baselib.support.PriceFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class BackgroundResourcesInfo extends BaseResourcesInfo implements ResourceRepository, DialogHost {
    public static final int BACKGROUND_PIC_TYPE_REPEAT = 0;

    public static final int BACKGROUND_PIC_TYPE_FULL_FRAME = 1;

    public int bgType;
    /**
     * Display names keyed by lower-case country code, with "" and "default" as the fallback keys
     * read by getDisplayName.
     */
    public HashMap<String, String> displayNameMap = new HashMap<>();
    /**
     * Preview image URLs derived in parseJson4Bg; isPreviewAvailable checks that the array is
     * non-empty.
     */
    public String[] previewUrl;
    public String bannerUrl;

    /**
     * Loaded from the archive directory in setArchiveInfo and serialized as JSON in the parcel.
     */
    private BackgroundDataInfo mDataInfo;

    /**
     * Cached display name; when it is empty, getDisplayName fills it from displayNameMap.
     */
    private String displayName;


    /**
     * Passes 2 to the base constructor, the same material type getMaterialType reports. Archive
     * state is set to 3, as parseJson4Bg does for resources flagged local.
     */
    public BackgroundResourcesInfo(String id, String defaultPkg, int nativeIcon) {
        super(2);
        this.id = id;
        this.packageName = defaultPkg;
        this.nativeIconId = nativeIcon;
        this.archieveState = 3;
    }

    public BackgroundResourcesInfo() {
        super(2);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first and the rest follow in an order that createFromParcel must match
        // field for field.
        super.writeToParcel(dest, flags);
        dest.writeString(this.logoUrl);
        dest.writeString(this.bannerUrl);
        dest.writeMap(this.displayNameMap);
        dest.writeStringArray(previewUrl);
        dest.writeString(displayName);
        dest.writeInt(bgType);
        // Gson writes a null mDataInfo as the string "null", which reads back as null.
        dest.writeString(new Gson().toJson(mDataInfo));
    }

    public static final Parcelable.Creator<BackgroundResourcesInfo> CREATOR = new Parcelable.Creator<BackgroundResourcesInfo>() {
        @Override
        public BackgroundResourcesInfo createFromParcel(Parcel in) {
            BackgroundResourcesInfo info = new BackgroundResourcesInfo();
            // Base fields are read first, mirroring writeToParcel exactly.
            info.baseCreateFromParcel(in);
            info.logoUrl = in.readString();
            info.bannerUrl = in.readString();
            info.displayNameMap = in.readHashMap(HashMap.class.getClassLoader());
            info.previewUrl = in.createStringArray();
            info.displayName = in.readString();
            info.bgType = in.readInt();
            info.mDataInfo = new Gson().fromJson(in.readString(), BackgroundDataInfo.class);
            return info;
        }

        @Override
        public BackgroundResourcesInfo[] newArray(int size) {
            return new BackgroundResourcesInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Returns null for null JSON, unparseable JSON or an undecodable preview URL. Otherwise it
     * fills info, or a new instance when info is null, and returns it.
     */
    public static BackgroundResourcesInfo parseJson4Bg(JSONObject json, BackgroundResourcesInfo info, boolean filterLocalInfo) {
        if (json == null) {
            return null;
        }
        BgBean bgBean = null;
        try {
            // The JSON text is parsed into a BgBean; a failure is printed and leads to the null
            // return below.
            bgBean = new Gson().fromJson(json.toString(), BgBean.class);
            if (info == null) {
                info = new BackgroundResourcesInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bgBean == null || info == null) {
            return null;
        }

        info.id = String.valueOf(bgBean.getId());
        info.versionCode = bgBean.getVersion();
        info.packageName = bgBean.getPkgName();
        info.archivesUrl = TextUtils.isEmpty(bgBean.getPath()) ? null : bgBean.getPath();
        info.price = String.valueOf(bgBean.getPrice());
        info.localPrice = PriceFormatter.toLocalPrice(info.price);
        // Zero points become an empty string, and other values are truncated, so 12.7 becomes
        // "12".
        info.points = bgBean.getPoints() == 0.0f ? "" : String.valueOf((int)bgBean.getPoints());
        info.product_id = bgBean.getProduct_id();
        info.setValueType(bgBean.getType());
        info.bgType = bgBean.getBgType();

        info.logoUrl = TextUtils.isEmpty(bgBean.getIcon()) ? null : bgBean.getIcon();
        info.bannerUrl = TextUtils.isEmpty(bgBean.getBanner()) ? null : bgBean.getBanner();

        info.archivesSize = bgBean.getPkg_size();
        info.displayName = bgBean.getName();

        // Type 2 is the value isNewResource checks.
        if (bgBean.getIs_new() == 1) {
            info.type = 2;
        }

        // Local resources get archive state 3 and keep their lock state. Other resources get lock
        // state 5 if downloadable, else 3 for in-app purchase resources, else 2 for value type 0,
        // and otherwise stay unchanged.
        int localInfo = bgBean.getIs_local();
        if (localInfo == 1) {
            info.archieveState = 3;
        } else {
            if (ResourceDownloadChecker.INSTANCE.isDownloadable(info)) {
                info.setLockState(5);
            } else if (ResourceLockUtils.isIapResource(info)) {
                info.setLockState(3);
            } else if (info.getValueType() == 0) {
                info.setLockState(2);
            }
        }

        if (bgBean.getPreview() != null) {
            int num = bgBean.getPreview().getCount();
            String baseUrl = bgBean.getPreview().getBase_url();
            String prefix = bgBean.getFile_prefix();
            // Previews need a positive count and a non-empty base URL, which is URL-decoded as
            // UTF-8 first.
            if (num > 0 && !TextUtils.isEmpty(baseUrl)) {
                try {
                    baseUrl = URLDecoder.decode(baseUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }

                info.archivesContent = new String[num];
                info.previewUrl = new String[num];
                for (int i = 0; i < num; ++i) {
                    // The first nine numbers are zero-padded to two digits. With count 11 and base
                    // "b/", the URLs run from b/01.png to b/09.png, then b/10.png and b/11.png.
                    // Content names use the same format with the file prefix.
                    String format = i < 9 ? "%s%02d.png" : "%s%d.png";
                    info.previewUrl[i] = String.format(Locale.US, format, baseUrl, i + 1);
                    info.archivesContent[i] = String.format(Locale.US, format, prefix, i + 1);
                }
            }
        }

        String localDir = BackgroundPaths.getPackageDir(info.packageName);
        // The state is checked against the files in the package directory only while it is still
        // -1, that is, when neither the local branch nor a reused info has set it.
        if (info.archieveState == -1) {
            info.archieveState = BackgroundPaths.checkArchiveState(info.versionCode, localDir, info.archivesContent);
        }
        // State 2 is the one onDownloaded sets after a download, so only then is archivesPath
        // pointed at the package directory.
        if (info.archieveState == 2) {
            info.archivesPath = localDir;
        }

        return info;
    }

    /**
     * Resolved once and cached: the current locale's country, lower-cased, falls back to "" and
     * then "default". For example, country "DE" with only "default" in the map yields the default
     * name. If no name is found the result is null, and the lookup repeats on the next call.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(displayName)) {
            Locale locale = LocaleUtils.getCurrentLocale();
            String country = locale.getCountry().toLowerCase();
            if (country == null || !displayNameMap.containsKey(country)) {
                country = "";
            }
            if (!displayNameMap.containsKey(country)) {
                country = "default";
            }
            displayName = displayNameMap.get(country);
        }
        return displayName;
    }

    /**
     * Picks a content file name at random. archivesContent must be non-null and non-empty, since
     * nextInt(0) throws IllegalArgumentException.
     */
    public String getRandomOne() {
        int length  = archivesContent.length;
        int i = new Random().nextInt(length);
        return archivesContent[i];
    }

    @Override
    public String getDecompressedPath() {
        return null;
    }

    @Override
    public int getMaterialType() {
        return 2;
    }

    @Override
    public String getSavePath() {
        return null;
    }

    public boolean isPreviewAvailable() {
        return previewUrl != null && previewUrl.length > 0;
    }


    @Override
    public void onDlgShow(final FragmentActivity hostActivity) {
        // A network connection is required only when the archive is not already in state 2.
        // Without one, a no-network dialog is shown and nothing else happens.
        if (archieveState != 2) {
            if (!NetworkUtils.isNetworkConnected(hostActivity)) {
                NetworkUtils.showNoNetworkDialog(hostActivity);
                return;
            }
        }
        BaseStoreAdapter adapter = new BaseStoreAdapter<>(hostActivity);
        adapter.setItems(new BackgroundResourcesInfo[]{this});

        ToponRewardedAdLoader adLoader = null;
        // Only a MainProcessDialogActivity host supplies an ad loader; other hosts pass null.
        if(hostActivity instanceof MainProcessDialogActivity){
            adLoader = ((MainProcessDialogActivity) hostActivity).getAdLoader();
        }

        final DetailPreviewDlgFragment dialog = DetailPreviewDlgFragment.newInstance(this, LockStateCode.getLockStateCode(this), 3, adapter, adLoader, null);
        dialog.setDetailListener(new BaseDetailDialog.SelectListener() {
            @Override
            public void onDownloaded(BaseResourcesInfo info, String path) {
                // A null path means nothing was downloaded, and a finishing host can no longer
                // take a result.
                if (path == null) {
                    return;
                }

                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                // A background records its download location and is registered with the manager
                // before the dialog closes, so isDownloadedToLocal sees it.
                if (info instanceof BackgroundResourcesInfo) {
                    info.archieveState = 2;
                    info.archivesPath = path;

                    BackgroundResourcesManager.getInstance().addResource((BackgroundResourcesInfo) info);
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                }
                // The downloaded info goes back to the caller as the "extra_resource_info" extra
                // with RESULT_OK, and the host finishes either way.
                if(info != null) {
                    Intent data = new Intent();
                    data.putExtra("extra_resource_info", info);
                    hostActivity.setResult(Activity.RESULT_OK, data);
                } else {
                    hostActivity.setResult(Activity.RESULT_CANCELED);
                }

                hostActivity.finish();
            }

            @Override
            public void onUse(BaseResourcesInfo info) {
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                // Choosing use from the dialog finishes the host with RESULT_CANCELED and no data.
                hostActivity.setResult(Activity.RESULT_CANCELED);
                hostActivity.finish();
            }
        });

        DialogUtils.showDialog(hostActivity.getSupportFragmentManager(), dialog, getFragmentTag());
    }

    @Override
    public String getFragmentTag() {
        return DetailPreviewDlgFragment.TAG;
    }

    @Override
    public boolean isDownloadedToLocal() {
        // Asks the manager rather than reading archieveState, so the answer reflects addResource
        // and deleteResource calls.
        return BackgroundResourcesManager.getInstance().containsResource(this);
    }

    @Override
    public boolean isNewResource() {
        return this.type == 2;
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return true;
    }

    @Override
    public boolean deleteResourceInfo() {
        return BackgroundResourcesManager.getInstance().deleteResource(this);
    }

    @Override
    public boolean addLocalResourceInfo() {
        return BackgroundResourcesManager.getInstance().addResource(this);
    }

    @Override
    public String getResourceDisplayName() {
        return getDisplayName();
    }

    @Override
    public String getResourceBannerUrl() {
        return bannerUrl;
    }

    @Override
    public String getResourceDownloadPath() {
        return BackgroundPaths.getPackageDir(packageName);
    }

    @Override
    public int confirmArchiveValid(boolean expandArchive) {
        // Recomputes the state from the files in the download directory and, unlike parseJson4Bg,
        // does not store the result.
        return BackgroundPaths.checkArchiveState(versionCode, getResourceDownloadPath(), archivesContent);
    }

    @Override
    public void setArchiveInfo(int archiveState, String atchivePath) {
        super.setArchiveInfo(archiveState, atchivePath);
        // Reloads the data info from the new path after the base class has recorded the state and
        // path.
        mDataInfo = BackgroundDataInfo.loadFromDir(atchivePath);
    }
}
