/*
 * Holds one layout package record that Gson fills from the JSON keys named in each SerializedName,
 * and that moves between Android components as a Parcelable. fromGridItem builds a record from a
 * GridItemInfo by passing its values in constructor order. writeToParcel and
 * CREATOR.createFromParcel must write and read the same values in the same order, with preview
 * flattened into its name, id and path. A round trip through a Parcel turns null numbers into 0,
 * turns most null strings into "" (id is the exception and can stay null), and turns a null
 * preview into GridInfo("", 0, "").
 */
package com.bravonex.app.release.repo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.bravonex.app.grids.GridInfo
import com.bravonex.app.grids.GridItemInfo

class RepoLayoutInfo(
    @SerializedName("banner")
    val banner: String? = "",
    @SerializedName("icon")
    val icon: String? = "",
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("is_local")
    val isLocal: Int? = 0,
    @SerializedName("is_new")
    val isNew: Int? = 0,
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("path")
    val path: String? = "",
    @SerializedName("pkgName")
    val pkgName: String = "",
    @SerializedName("pkg_size")
    val pkgSize: Int? = 0,
    @SerializedName("points")
    private val _points: Int? = 0,
    @SerializedName("preview")
    val preview: GridInfo? = GridInfo("", 0, ""),
    @SerializedName("price")
    val price: Float? = 0F,
    @SerializedName("product_id")
    val productId: String? = "",
    @SerializedName("type")
    private val _type: Int? = 0,
    @SerializedName("version")
    val version: Int = 0,
    @SerializedName("layout_count")
    val layoutCount: Int = 1,
    @SerializedName("is_trending")
    private val isTrending: Int = 0,
    @SerializedName("is_promote")
    private val isPromote: Boolean = false
) : Parcelable {

    /**
     * Exposes the raw nullable integer as a Float, with a missing value read as 0F; for example, a
     * _points of 120 gives 120.0F.
     */
    val points: Float
        get() = _points?.toFloat() ?: 0F

    /**
     * Replaces a missing raw type with 0, so callers never see null.
     */
    val type: Int
        get() = _type ?: 0

    /**
     * Compares every constructor value, including the private ones, so two records are equal only
     * if all 18 match; preview is compared with GridInfo's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is RepoLayoutInfo && banner == other.banner &&
                icon == other.icon &&
                id == other.id &&
                isLocal == other.isLocal &&
                isNew == other.isNew &&
                name == other.name &&
                path == other.path &&
                pkgName == other.pkgName &&
                pkgSize == other.pkgSize &&
                _points == other._points &&
                preview == other.preview &&
                price == other.price &&
                productId == other.productId &&
                _type == other._type &&
                version == other.version &&
                layoutCount == other.layoutCount &&
                isTrending == other.isTrending &&
                isPromote == other.isPromote
    }

    /**
     * Folds the same fields in the same order as equals, multiplying by 31 at each step, so equal
     * records hash equally; a null field adds 0 and isPromote adds 1 or 0.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (banner?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (isLocal?.hashCode() ?: 0)
        result = 31 * result + (isNew?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + pkgName.hashCode()
        result = 31 * result + (pkgSize?.hashCode() ?: 0)
        result = 31 * result + (_points?.hashCode() ?: 0)
        result = 31 * result + (preview?.hashCode() ?: 0)
        result = 31 * result + (price?.hashCode() ?: 0)
        result = 31 * result + (productId?.hashCode() ?: 0)
        result = 31 * result + (_type?.hashCode() ?: 0)
        result = 31 * result + version
        result = 31 * result + layoutCount
        result = 31 * result + isTrending
        result = 31 * result + (if (isPromote) 1 else 0)
        return result
    }

    /**
     * Prints the raw _points and _type, not the derived points and type.
     */
    override fun toString(): String {
        return "RepoLayoutInfo(banner=$banner," +
                " icon=$icon," +
                " id=$id," +
                " isLocal=$isLocal," +
                " isNew=$isNew," +
                " name=$name," +
                " path=$path," +
                " pkgName=$pkgName," +
                " pkgSize=$pkgSize," +
                " _points=$_points," +
                " preview=$preview," +
                " price=$price," +
                " productId=$productId," +
                " _type=$_type," +
                " version=$version," +
                " layoutCount=$layoutCount," +
                " isTrending=$isTrending," +
                " isPromote=$isPromote" +
                ")"
    }

    /**
     * A null parcel writes nothing; otherwise the values must stay in the exact order that
     * createFromParcel reads them back.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        if (parcel != null) {
            parcel.writeString(this.banner)
            parcel.writeString(this.icon)
            parcel.writeString(this.id)
            // Null integers are written as 0, because Parcel.writeInt takes a plain Int.
            parcel.writeInt(isLocal ?: 0)
            parcel.writeInt(isNew ?: 0)
            parcel.writeString(this.name)
            parcel.writeString(this.path)
            parcel.writeString(this.pkgName)
            parcel.writeInt(if (pkgSize == null) 0 else pkgSize!!)
            parcel.writeInt(if (this._points == null) 0 else this._points!!)
            // Preview is split into three values: name, id and path; a null preview writes "", 0
            // and "", which reads back as an empty GridInfo rather than null.
            parcel.writeString(preview?.name ?: "")
            parcel.writeInt(if (this.preview == null) 0 else preview!!.id)
            parcel.writeString(preview?.path ?: "")
            parcel.writeFloat(if (this.price == null) 0F else price!!.toFloat())
            parcel.writeString(this.productId)
            parcel.writeInt(if (this._type == null) 0 else _type!!)
            parcel.writeInt(this.version)
            parcel.writeInt(this.layoutCount)
            parcel.writeInt(this.isTrending)
            // writeValue stores the Boolean with a type tag, which is why the reading side uses
            // readValue instead of readInt.
            parcel.writeValue(this.isPromote)
        }
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * The arguments are positional, so their order must follow the constructor. id is
         * converted to String, price to Float and isTrending to Int to fit the parameter types.
         */
        @JvmStatic
        fun fromGridItem(gridItem: GridItemInfo): RepoLayoutInfo {
            return RepoLayoutInfo(
                gridItem.getBanner(),
                gridItem.getIcon(),
                gridItem.getId().toString(),
                gridItem.getIsLocal(),
                gridItem.getIsNew(),
                gridItem.getName(),
                gridItem.getPath(),
                gridItem.getPkgName(),
                gridItem.getPkgSize(),
                gridItem.getPoints(),
                gridItem.getPreview(),
                gridItem.getPrice().toFloat(),
                gridItem.getProductId(),
                gridItem.getType(),
                gridItem.getVersion(),
                gridItem.getLayoutCount(),
                gridItem.getIsTrending().toInt(),
                gridItem.isPromote()
            )
        }

        /**
         * JvmField exposes CREATOR as a static field, where Android looks it up when it rebuilds
         * parcels.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<RepoLayoutInfo> =
            object : Parcelable.Creator<RepoLayoutInfo> {
                // Reads in write order. A null banner, icon, name, path, pkgName or productId
                // comes back as "", while id is passed through as it is read and may stay null.
                override fun createFromParcel(parcel: Parcel): RepoLayoutInfo {
                    return RepoLayoutInfo(
                        parcel.readString() ?: "",
                        parcel.readString() ?: "",
                        parcel.readString(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readString() ?: "",
                        parcel.readString() ?: "",
                        parcel.readString() ?: "",
                        parcel.readInt(),
                        parcel.readInt(),
                        GridInfo(
                            parcel.readString() ?: "",
                            parcel.readInt(),
                            parcel.readString() ?: ""
                        ),
                        parcel.readFloat(),
                        parcel.readString() ?: "",
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readValue(Boolean::class.java.classLoader) as Boolean

                    )
                }

                // Gives Android an array of nulls of the requested size, to be filled later.
                override fun newArray(size: Int): Array<RepoLayoutInfo?> = arrayOfNulls(size)
            }
    }
}
