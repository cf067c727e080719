/*
 * Describes one filter group in one of three forms, chosen by dataType: a local group built from
 * resource ids and an in-memory filter array, a cloud group filled from a server JSON object by
 * parseJsonForFilterGroupInfo, or a store entry that carries only an id and a name string
 * resource. The getters that read names, colours and icons branch on that form. The class is
 * Parcelable: writeToParcel writes the group fields after the base fields, and CREATOR reads them
 * back in the same order. Repository operations delegate to the FilterGroupManager singleton, and
 * archive locations come from FilterFileUtils.groupDirectory keyed by package name and version
 * code.
 */
package com.bravonex.imagelib.resources.filter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.dialogs.DialogHost;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.gridlog.LockStateCode;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.support.PriceFormatter;
import com.bravonex.imagelib.filter.FilterGroupDialogFactory;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FilterGroupInfo extends BaseResourcesInfo implements ResourceRepository, DialogHost {

    /**
     * Values of dataType. Each constructor other than the no-arg one, and
     * parseJsonForFilterGroupInfo, sets one of them, and isLocal, isCloudData and isStoreEntry
     * test them.
     */
    private static final int DATA_TYPE_LOCAL = 1;

    private static final int DATA_TYPE_CLOUD = 2;

    private static final int DATA_TYPE_STOREENTRY = 3;

    /**
     * Unparcels instances by reading fields in exactly the order writeToParcel writes them, so the
     * two lists must be changed together.
     */
    public static final Parcelable.Creator<FilterGroupInfo> CREATOR = new Parcelable.Creator<FilterGroupInfo>() {

        @Override
        public FilterGroupInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public FilterGroupInfo[] newArray(int size) {
            return newTypedArray(size);
        }

        public FilterGroupInfo[] newTypedArray(int size) {
            return new FilterGroupInfo[size];
        }

        // The base fields come first through baseCreateFromParcel, matching the
        // super.writeToParcel call at the top of writeToParcel.
        public FilterGroupInfo readFromParcel(Parcel source) {

            FilterGroupInfo filterGroupInfo = new FilterGroupInfo();
            // base resource info
            filterGroupInfo.baseCreateFromParcel(source);

            // filter group info
            filterGroupInfo.nateiveNameId = source.readInt();
            filterGroupInfo.nativeIconId = source.readInt();
            filterGroupInfo.nativeBackgroundId = source.readInt();
            filterGroupInfo.name = source.readString();
            filterGroupInfo.logoUrl = source.readString();
            filterGroupInfo.backgroundColor = source.readInt();
            filterGroupInfo.filter_math = source.readInt();
            filterGroupInfo.bannerUrl = source.readString();
            // readParcelableArray returns a Parcelable[], so Arrays.copyOf converts it to
            // IFilterInfo[]. When it is null, mFilterInfoArray stays null and getFilterInfoCount
            // reports -1.
            Parcelable[] parcelables = source
                    .readParcelableArray(IFilterInfo.class.getClassLoader());
            if (parcelables != null) {
                filterGroupInfo.mFilterInfoArray = Arrays.copyOf(parcelables,
                        parcelables.length, IFilterInfo[].class);
            }
            filterGroupInfo.previewUrl = source.createStringArray();
            filterGroupInfo.dataType = source.readInt();
            filterGroupInfo.barBgcolor = source.readInt();

            return filterGroupInfo;
        }
    };

    public int nateiveNameId;

    public int nativeBackgroundId;

    public String name;

    public String bannerUrl;

    /**
     * Built by parseJsonForFilterGroupInfo with one URL per preview image. It stays null when the
     * JSON has no usable preview.
     */
    public String[] previewUrl;

    /**
     * Filled from the bean's algorithm value and compared against FILTER_BASE_MATH in isSupport.
     */
    public int filter_math;

    /**
     * Left at 0 by the no-arg constructor until parsing sets it. With 0, none of the form
     * predicates hold, so getNameText and getIconRes return null and getNameBgColor returns 0.
     */
    private int dataType;

    public int barBgcolor;

    public int backgroundColor;

    /**
     * Id given to the trailing store entry that FilterGroupList appends to a rebuilt list.
     */
    public static final int ID_STORE = -1;

    public static final int FILTER_BASE_MATH = 1;

    /**
     * Filters of the group in display order. Both lookups by filter compare getOrder() values
     * against the entries here.
     */
    protected transient IFilterInfo[] mFilterInfoArray;

    /**
     * Used by CREATOR and by parsing, which fill the fields afterwards.
     */
    public FilterGroupInfo() {
        super(RESOURCE_KIND_FILTER);
    }

    /**
     * 本地滤镜构造函数
     */
    public FilterGroupInfo(int name_id, int icon_id,
            int background_id, IFilterInfo[] filterinfos, int id) {
        super(RESOURCE_KIND_FILTER);
        this.id = String.valueOf(id);
        this.nateiveNameId = name_id;
        this.nativeIconId = icon_id;
        this.nativeBackgroundId = background_id;
        this.mFilterInfoArray = filterinfos;
        // Local groups reuse the id string as their package name, so getPkgName returns the id for
        // them. They are marked as already present, which makes isInstall true.
        this.packageName = this.id;
        this.archieveState = RESOURCE_STATE_NATIVE_EXISTS;
        this.dataType = DATA_TYPE_LOCAL;
    }

    /**
     * 商城入口
     */
    public FilterGroupInfo(int id, int name_id) {
        super(RESOURCE_KIND_FILTER);
        this.id = String.valueOf(id);
        this.nateiveNameId = name_id;
        // A store entry has no icon or colour: getIconRes returns null and getNameBgColor returns
        // 0.
        this.dataType = DATA_TYPE_STOREENTRY;
    }

    /**
     * 静态方法用来解析json
     */
    public static FilterGroupInfo parseJsonForFilterGroupInfo(
            JSONObject object, FilterGroupInfo info, boolean isUserLogin) {
        // A null object returns null without creating or touching info.
        if (object == null) {
            return null;
        }
        FilterGroupBean bean = null;
        try {
            Gson gson = new Gson();
            bean = gson.fromJson(object.toString(), FilterGroupBean.class);
            // A new info is created only after Gson succeeds. If the JSON does not fit the bean,
            // bean stays null and the method returns null.
            if (info == null) {
                info = new FilterGroupInfo();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (bean != null && info != null) {
            info.id = String.valueOf(bean.getId());
            info.name = bean.getName();
            // Empty icon, banner and path strings are stored as null, so callers only need a null
            // check.
            info.logoUrl = TextUtils.isEmpty(bean.getIcon()) ? null : bean
                    .getIcon();
            info.bannerUrl = TextUtils.isEmpty(bean.getBanner()) ? null : bean
                    .getBanner();
            info.packageName = bean.getPkgName();
            info.archivesUrl = TextUtils.isEmpty(bean.getPath()) ? null : bean
                    .getPath();
            info.versionCode = bean.getVersion();
            info.archivesSize = bean.getPkg_size();
            info.price = String.valueOf(bean.getPrice());
            info.localPrice = PriceFormatter.format(info.price);
            // A zero price in points becomes an empty string; any other value is truncated, e.g.
            // 12.7 gives "12".
            info.points = bean.getPoints() == 0f ? "" : String
                    .valueOf((int) bean.getPoints());
            info.product_id = bean.getProduct_id();
            info.setValueType(bean.getType());

            if (bean.getIs_new() > 0) {
                info.type = RESOURCE_TYPE_NEW;
            } else {
                info.type = RESOURCE_TYPE_COMMON;
            }

            // The lock state is set only for groups not shipped locally. The IAP check takes
            // precedence over the value-type check, and other groups keep their existing lock
            // state.
            if (bean.getIs_local() > 0) {
                info.archieveState = RESOURCE_STATE_NATIVE_EXISTS;
            } else if (ResourceLockUtils.isIapResource(info)){
                info.setLockState(3);
            } else if (info.getValueType() == 0) {
                info.setLockState(2);
            }
            info.filter_math = bean.getAlgorithm();
            info.dataType = DATA_TYPE_CLOUD;
            // This default stays when the server sends no bar colour or Color.parseColor throws on
            // it.
            info.barBgcolor = 0xFFFFFF;
            if (!TextUtils.isEmpty(bean.getBarBgcolor())) {
                try {
                    info.barBgcolor = Color.parseColor(bean.getBarBgcolor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(bean.getPreview() != null) {
                try {
                    // Any failure to parse the preview background colour, including a missing
                    // value, falls back to 0xFFFFFF.
                    info.backgroundColor = Color.parseColor(bean.getPreview()
                            .getBgcolor());
                } catch (Exception e) {
                    info.backgroundColor = 0xFFFFFF;
                }

                int count = bean.getPreview().getCount();
                String baseUrl = bean.getPreview().getBase_url();
                // Preview URLs are built only when the count is positive and the base URL is
                // non-empty. Otherwise previewUrl keeps its previous value.
                if (count > 0 && !TextUtils.isEmpty(baseUrl)) {
                    try {
                        baseUrl = URLDecoder.decode(baseUrl, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // A decoding failure discards the whole result, although info has already
                        // been filled by this point.
                        return null;
                    }
                    info.previewUrl = new String[count];
                    for (int i = 0; i < count; i++) {
                        String formatter = "";
                        // Numbers 1 to 9 are zero-padded. For example, base "p/" with count 11
                        // gives "p/01.png" through "p/09.png", then "p/10.png" and "p/11.png".
                        if (i < 9) {
                            formatter = "%s%02d.png";
                        } else {
                            formatter = "%s%d.png";
                        }
                        // Locale.US keeps the digits ASCII whatever the device locale is.
                        info.previewUrl[i] = String.format(Locale.US, formatter, baseUrl, i + 1);
                    }
                }
            }
            return info;
        }
        return null;
    }

    /**
     * Local groups and store entries resolve the string resource id, and cloud groups return the
     * server name. A group with no form set returns null.
     */
    public String getNameText(Context context) {
        if (isLocal()) {
            return context.getResources().getString(nateiveNameId);
        } else if (isCloudData()) {
            return name;
        } else if (isStoreEntry()) {
            return context.getResources().getString(nateiveNameId);
        }
        return null;
    }

    public String getPkgName() {
        return packageName;
    }

    public int getNameBgColor(Context context) {
        if (isLocal()) {
            return context.getResources().getColor(nativeBackgroundId);
        } else if (isCloudData()) {
            return barBgcolor;
        }
        return 0;
    }

    public List<IFilterInfo> getFilterInfoList() {
        if (mFilterInfoArray != null) {
            return Arrays.asList(mFilterInfoArray);
        } else {
            return null;
        }
    }

    /**
     * Matches by getOrder() rather than identity. Returns 0 when there is no match, no array or a
     * null filter, which cannot be told apart from a match at index 0.
     */
    public int getFilterNumById(IFilterInfo filter) {
        if (filter != null && mFilterInfoArray != null) {
            for (int i = 0, c = mFilterInfoArray.length; i < c; i++) {
                if (mFilterInfoArray[i].getOrder() == filter.getOrder()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Has no bounds or null check, so the caller must pass an index below getFilterInfoCount() and
     * the array must be set.
     */
    public IFilterInfo getSelFilterByIndex(int index) {
        return mFilterInfoArray[index];
    }

    public void setId(long id) {
        this.id = String.valueOf(id);
    }

    /**
     * Parses the string id, so a non-numeric or null id throws NumberFormatException.
     */
    public long getId() {
        return Long.valueOf(this.id);
    }

    public boolean isStoreEntry() {
        return dataType == DATA_TYPE_STOREENTRY;
    }

    public boolean isLocal() {
        return dataType == DATA_TYPE_LOCAL;
    }

    public boolean isCloudData() {
        return dataType == DATA_TYPE_CLOUD;
    }

    /**
     * Returns an Integer drawable id for local groups, a URL String for cloud groups and null
     * otherwise, so callers must test the type of the result.
     */
    public Object getIconRes() {
        if (isLocal()) {
            return nativeIconId;
        } else if (isCloudData()) {
            return logoUrl;
        }
        return null;
    }


    public void setFilterInfoArray(IFilterInfo[] rfilterinfo) {
        this.mFilterInfoArray = rfilterinfo;
    }

    /**
     * -1 distinguishes "no array set" from an empty array.
     */
    public int getFilterInfoCount() {
        return mFilterInfoArray != null ? mFilterInfoArray.length : -1;
    }

    /**
     * The order of these writes is the contract that CREATOR.readFromParcel depends on.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // filter group info
        out.writeInt(nateiveNameId);
        out.writeInt(nativeIconId);
        out.writeInt(nativeBackgroundId);
        out.writeString(name);
        out.writeString(logoUrl);
        out.writeInt(backgroundColor);
        out.writeInt(filter_math);
        out.writeString(bannerUrl);
        out.writeParcelableArray(mFilterInfoArray, flags);
        out.writeStringArray(previewUrl);
        out.writeInt(dataType);
        out.writeInt(barBgcolor);
    }

    public boolean isNew() {
        return this.type == RESOURCE_TYPE_NEW;
    }

    public boolean isInstall() {
        return archieveState == RESOURCE_STATE_NATIVE_EXISTS
                || archieveState == RESOURCE_STATE_OK;
    }

    /**
     * Groups needing an algorithm level above FILTER_BASE_MATH are unsupported; e.g. filter_math 2
     * gives false and 0 or 1 gives true.
     */
    public boolean isSupport() {
        return filter_math <= FILTER_BASE_MATH;
    }

    public boolean isPreviewAvailable() {
        return previewUrl != null && previewUrl.length > 0;
    }

    /**
     * Without a connection, the method shows the no-network dialog and returns. Otherwise it adds
     * the factory's dialog under getFragmentTag(), using commitAllowingStateLoss so the add does
     * not throw after the activity has saved its state.
     */
    @Override
    public void onDlgShow(FragmentActivity activity) {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNoNetworkDialog(activity);
            return;
        }

        DialogFragment fragment = FilterGroupDialogFactory.createDetailDialog(
                activity, this, LockStateCode.getLockStateCode(this));
        if (fragment != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, getFragmentTag()).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isDownloadedToLocal() {
        return FilterGroupManager.getInstance().containsResource(this);
    }

    @Override
    public boolean isNewResource() {
        return type == RESOURCE_TYPE_NEW;
    }

    @Override
    public boolean deleteResourceInfo() {
        return FilterGroupManager.getInstance().removeResource(this);
    }

    @Override
    public boolean addLocalResourceInfo() {
        return FilterGroupManager.getInstance().addResource(this);
    }

    @Override
    public String getResourceDisplayName() {
        return getNameText(TheApplication.getAppContext());
    }

    @Override
    public String getResourceDownloadPath() {
        // Uses the same directory as getDecompressedPath, so a downloaded archive and its
        // extracted files share one location.
        return FilterFileUtils.groupDirectory(packageName, versionCode);
    }

    @Override
    public String getResourceBannerUrl() {
        return bannerUrl;
    }

    @Override
    public boolean isNeedToPayMaterial() {
        return true;
    }

    @Override
    public int getMaterialType() {
        return 3;
    }

    /**
     * The result depends only on whether FilterFileUtils reports the group directory ready: 2 if
     * ready, otherwise 1. These are the same values parseGroupArray assigns to archieveState.
     */
    @Override
    public int confirmArchiveValid(boolean isNotReady) {
        return FilterFileUtils.isGroupReady(this) ? 2
                : 1;
    }

    @Override
    public String getDecompressedPath() {
        return FilterFileUtils.groupDirectory(packageName, versionCode);
    }


    /**
     * Rejoins the parent and last name of the decompressed path; e.g. "a/b/" becomes "a/b",
     * because File drops the trailing separator.
     */
    @Override
    public String getSavePath() {
        return new File(getDecompressedPath()).getParent() + File.separator
                + new File(getDecompressedPath()).getName();
    }

    /**
     * Despite the parameter name, matches filter_id against getOrder(), the same key
     * getFilterNumById uses. Returns null when nothing matches.
     */
    public IFilterInfo getFilterInfoById(int filter_id) {
        if(mFilterInfoArray != null && mFilterInfoArray.length > 0) {
            for(IFilterInfo info : mFilterInfoArray) {
                if(info.getOrder() == filter_id) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public String getFragmentTag() {
        return "filterGroupDetailDialog";
    }
}
