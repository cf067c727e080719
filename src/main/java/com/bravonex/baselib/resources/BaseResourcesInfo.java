/*
 * Holds the data for one downloadable resource item: its identity, archive location, pricing and
 * lock status. It can be written to and read from an Android Parcel. Subclasses supply the archive
 * and unpacked paths, and read the parcel through baseCreateFromParcel in the same field order
 * that writeToParcel uses. Equality and hashing use the concrete class plus id, versionCode and
 * packageName. The static helpers combine valueType, lockState and archieveState to decide whether
 * an item counts as free or free after unlocking, and whether a crown icon is shown.
 */
package com.bravonex.baselib.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravonex.app.resources.ResourceRepository;

import java.util.Arrays;

public abstract class BaseResourcesInfo extends BaseResourcesInfo2 implements Parcelable, ResourceRepository {

    public static final int RESOURCE_STATE_NULL = -1;//未初始化
    public static final int RESOURCE_STATE_NEED_DOWNLOAD = 1;
    public static final int RESOURCE_STATE_OK = 2;
    public static final int RESOURCE_STATE_NATIVE_EXISTS = 3;
    public static final int RESOURCE_STATE_OUT_OF_DATE = 4;
    public static final int RESOURCE_STATE_BROKEN = 5;

    public static final int RESOURCE_TYPE_COMMON = 1;
    public static final int RESOURCE_TYPE_NEW = 2;
    public static final int RESOURCE_TYPE_HOT = 3;
    public static final int RESOURCE_TYPE_DISCOUNT = 4;

    public static final int RESOURCE_LOCKED_NULL = 1;
    public static final int RESOURCE_LOCKED_WITH_AD = 2;
    public static final int RESOURCE_LOCKED_WITH_MONEY = 3;
    public static final int RESOURCE_LOCKED_AD_UNLOCKED = 4;
    public static final int RESOURCE_LOCKED_MONEY_UNLOCKED = 5;
    public static final int RESOURCE_LOCKED_WITH_EVENT = 6;
    public static final int RESOURCE_LOCKED_EVENT_UNLOCKED = 7;
    public static final int RESOURCE_LOCKED_PREMIUM_UNLOCKED = 9;

    public static final int VALUETYPE_COMMON = 0;
    public static final int VALUETYPE_PAID = 1;
    public static final int VALUETYPE_PREMIUM = 2;
    public static final int VALUETYPE_SECRET = 3;
    public static final int VALUETYPE_FREE = 4;
    public static final int VALUETYPE_TRIAL = 5;

    public static final int RESOURCE_KIND_STICKER            = 1;
    public static final int RESOURCE_KIND_BACKGROUND         = 2;
    public static final int RESOURCE_KIND_FACESTICKER        = 3;
    public static final int RESOURCE_KIND_FILTER             = 4;
    public static final int RESOURCE_KIND_MUSIC              = 5;
    public static final int RESOURCE_KIND_POSTER             = 6;
    public static final int RESOURCE_KIND_CARD3D             = 7;
    public static final int RESOURCE_KIND_WOW_ACTIVITY       = 8;
    public static final int RESOURCE_GRID_PACK               = 9;
    public static final int RESOURCE_KIND_LAYOUT             = 10;
    public static final int RESOURCE_KIND_FONT               = 11;
    public static final int RESOURCE_KIND_FONT_GROUP         = 12;


    /**
     * Starts at RESOURCE_STATE_NULL, and setArchiveInfo sets it together with archivesPath. A
     * value of RESOURCE_STATE_NATIVE_EXISTS makes isFreeResource return true whatever the value
     * type.
     */
    public int archieveState = RESOURCE_STATE_NULL;
    public int type = RESOURCE_TYPE_COMMON;

    /**
     * Kept behind getLockState and setLockState, and both parcel methods go through those
     * accessors, so a subclass override of them also shapes what is parceled.
     */
    private int lockState = RESOURCE_LOCKED_NULL;
    public String id;
    public int versionCode;

    public String packageName;


    public String archivesPath;
    public String archivesUrl;
    public int archivesSize;
    public String[] archivesContent;
    public String logoUrl;
    public String author;
    public int nativeIconId;
    public boolean isMaterial;

    /**
     * -1 means no value type was set, and isFreeResource counts that case as free.
     */
    private int valueType = -1;
    public String product_id;
    public String price;
    public String localPrice;
    public String points;
    public int remainSeconds;
    public long downLoadTime;
    public int resourceKind;
    public BaseResourcesInfo(int kind) {
        resourceKind = kind;
    }

    /**
     * 该资源压缩包（zip）存放路径
     */
    public abstract String getSavePath();

    /**
     * 该资源解压后的目录
     */
    public abstract String getDecompressedPath();

    public void setArchiveInfo(int state, String savePath) {
        archieveState = state;
        archivesPath = savePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Two items are equal only when they share the concrete class, versionCode, id and
     * packageName, with null matching null. Prices, lock state and paths are ignored, so
     * ResourceCacheBase.addResource treats a repriced copy of a stored item as already present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BaseResourcesInfo that = (BaseResourcesInfo) o;

        if (versionCode != that.versionCode) {
            return false;
        }
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items hash alike. For example, id null,
        // versionCode 3 and packageName null give (0*31+3)*31+0 = 93.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + versionCode;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }

    /**
     * This write order is a contract with baseCreateFromParcel, and changing one without the other
     * shifts every later value. archivesSize, logoUrl, author, nativeIconId, isMaterial and
     * downLoadTime are not written, so they come back at their defaults.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(resourceKind);
        parcel.writeInt(archieveState);
        parcel.writeInt(type);
        parcel.writeString(id);
        parcel.writeInt(versionCode);
        parcel.writeString(packageName);
        parcel.writeString(archivesPath);
        parcel.writeString(archivesUrl);
        parcel.writeStringArray(archivesContent);
        parcel.writeInt(getValueType());
        parcel.writeString(price);
        parcel.writeString(product_id);
        parcel.writeString(localPrice);
        parcel.writeString(points);
        parcel.writeInt(remainSeconds);
        parcel.writeInt(getLockState());
    }

    /**
     * Reads the base values in exactly the order writeToParcel wrote them. A subclass that writes
     * its own fields after super.writeToParcel has to read them after this call.
     */
    protected void baseCreateFromParcel(Parcel in) {
        resourceKind = in.readInt();
        archieveState = in.readInt();
        type = in.readInt();
        id = in.readString();
        versionCode = in.readInt();
        packageName = in.readString();
        archivesPath = in.readString();
        archivesUrl = in.readString();
        archivesContent = in.createStringArray();
        setValueType(in.readInt());
        price = in.readString();
        product_id = in.readString();
        localPrice = in.readString();
        points = in.readString();
        remainSeconds = in.readInt();
        setLockState(in.readInt());
    }

    @Override
    public String toString() {
        return "BaseResourcesInfo{" +
                "archieveState=" + archieveState +
                ", type=" + type +
                ", lockState=" + getLockState() +
                ", id='" + id + '\'' +
                ", versionCode=" + versionCode +
                ", packageName='" + packageName + '\'' +
                ", archivesPath='" + archivesPath + '\'' +
                ", archivesUrl='" + archivesUrl + '\'' +
                ", archivesSize=" + archivesSize +
                ", archivesContent=" + Arrays.toString(archivesContent) +
                ", logoUrl='" + logoUrl + '\'' +
                ", author='" + author + '\'' +
                ", nativeIconId=" + nativeIconId +
                ", isMaterial=" + isMaterial +
                ", valueType=" + getValueType() +
                ", product_id='" + product_id + '\'' +
                ", price='" + price + '\'' +
                ", localPrice='" + localPrice + '\'' +
                ", points='" + points + '\'' +
                ", remainSeconds='" + remainSeconds + '\'' +
                ", downLoadTime=" + downLoadTime +
                ", resourceKind=" + resourceKind +
                '}';
    }


    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public static boolean isFreeUnlockedResource(BaseResourcesInfo info) {
        return isFreeUnlockResource(info.getValueType(), info.getLockState());
    }

    /**
     * True only for VALUETYPE_COMMON with one of the listed lock states;
     * RESOURCE_LOCKED_WITH_MONEY (3) or any unlisted number fails. Example: valueType 0 with
     * lockState 2 gives true, valueType 0 with lockState 3 gives false, and valueType 4 gives
     * false for every lock state.
     */
    public static boolean isFreeUnlockResource(int valueType, int lockState) {

        return valueType == BaseResourcesInfo.VALUETYPE_COMMON
                && (lockState == BaseResourcesInfo.RESOURCE_LOCKED_AD_UNLOCKED
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_EVENT_UNLOCKED
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_NULL
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_WITH_AD
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_WITH_EVENT
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_MONEY_UNLOCKED
                || lockState == BaseResourcesInfo.RESOURCE_LOCKED_PREMIUM_UNLOCKED
        );
    }

    /**
     * True for VALUETYPE_FREE, for an unset value type (-1), or for an archive state of
     * RESOURCE_STATE_NATIVE_EXISTS whatever the value type. So valueType 1 with archieveState 3
     * still counts as free.
     */
    public static boolean isFreeResource(BaseResourcesInfo info) {
        return info.getValueType() == BaseResourcesInfo.VALUETYPE_FREE
                || info.archieveState == BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS
                || (info.getValueType() == -1);
    }

    /**
     * Money and premium lock states keep the crown even after unlocking. Any other lock state
     * leaves the decision to ResourceLockUtils.isIapResource.
     */
    public static boolean needToShowCrownIcon(BaseResourcesInfo resInfo) {

        return resInfo.getLockState() == RESOURCE_LOCKED_WITH_MONEY
                || resInfo.getLockState() == RESOURCE_LOCKED_PREMIUM_UNLOCKED
                || resInfo.getLockState() == RESOURCE_LOCKED_MONEY_UNLOCKED
                || ResourceLockUtils.isIapResource(resInfo);
    }

    /**
     * Unlike isFreeResource, an unset value type (-1) is not free here, while VALUETYPE_COMMON is.
     */
    public static boolean isFreeMaterial(BaseResourcesInfo resInfo) {
        return resInfo.getValueType() == BaseResourcesInfo.VALUETYPE_COMMON
                || resInfo.getValueType() == BaseResourcesInfo.VALUETYPE_FREE;
    }

    /**
     * Returns true for null and for items that are neither free nor free-unlocked. For example,
     * valueType 1 with archieveState 2 returns true, while valueType 4 returns false.
     */
    public static boolean filterResourceItem(BaseResourcesInfo resInfo) {
        return (resInfo == null) || !(isFreeResource(resInfo) || isFreeUnlockedResource(resInfo));
    }


}
