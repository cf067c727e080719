/*
 * Adapts a GridItemInfo into the shared BaseResourcesInfo model so a grid pack can be listed,
 * locked and downloaded like other resources. The GridItemInfo constructor copies the item's
 * fields and derives archive and lock states. It also expands the page layout into numbered PNG
 * names, one array from the decoded layout name and archivesContent from the item's pattern. Many
 * overrides return fixed values. Parceling adds nothing beyond the base calls, so an instance
 * built from a Parcel or the no-argument constructor has no item, layoutId or page names.
 */
package com.bravonex.baselib.resources

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.support.PriceFormatter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

class PackGridResourceInfo : BaseResourcesInfo {


    /**
     * Set only by the GridItemInfo constructor. Reading it before then throws, which is why the
     * getters check ::item.isInitialized first.
     */
    lateinit var item: GridItemInfo

    /**
     * 网格资源的布局id
     */
    lateinit var layoutId: String

    /**
     * Stays empty unless the item has a layout with a positive count and a non-empty name.
     */
    private var pageNames: Array<String> = arrayOf()

    override fun getResourceDisplayName(): String? {
        return if (::item.isInitialized) item.name else null
    }

    override fun getResourceBannerUrl(): String? {
        return if (::item.isInitialized) item.banner else null
    }

    override fun isDownloadedToLocal(): Boolean {
        return ::item.isInitialized && item.isLocal == 1
    }

    override fun getResourceDownloadPath(): String {
        // Passes null to toSafeName when no item is set. The returned path always ends with a
        // slash.
        val productId = StoragePaths.toSafeName(if (::item.isInitialized) item.productId else null)

        return "${StoragePaths.rootDir()}/.Template/content/$productId/"
    }

    override fun isNeedToPayMaterial(): Boolean {
        return true
    }


    override fun addLocalResourceInfo(): Boolean = true

    override fun getSavePath(): String? = null

    override fun getDecompressedPath(): String? = null

    override fun deleteResourceInfo(): Boolean = true

    override fun confirmArchiveValid(verify: Boolean): Int = 1

    override fun isNewResource(): Boolean = false

    override fun getMaterialType(): Int {
        return 6
    }

    fun getPageNames(): List<String> {
        return pageNames.toList()
    }

    /**
     * Passes 6 to the base constructor, the same value getMaterialType returns.
     */
    constructor() : super(6)

    constructor(value: GridItemInfo) : this() {
        item = value
        this.id = value.id.toString()
        this.versionCode = item.version
        this.packageName = item.pkgName
        this.archivesUrl = if (TextUtils.isEmpty(item.path)) ""
        else item.path

        this.price = item.price.toString()
        this.localPrice = PriceFormatter.format(this.price)
        item.points
        try {
            item.points.toString()
        } catch (ex: Exception) {
        }
        this.points = ""
        this.product_id = item.productId
        layoutId = item.layoutId
        this.valueType = item.valueType
        this.logoUrl = if (TextUtils.isEmpty(item.icon)) null
        else item.icon
        this.archivesSize = item.pkgSize

        // isNew of 1 marks this pack as type 2.
        if (item.isNew == 1) {
            this.type = BaseResourcesInfo.RESOURCE_TYPE_NEW
        }

        // A pack already on the device gets archive state 3, the same isLocal == 1 test used by
        // isDownloadedToLocal.
        if (item.isLocal == 1) {
            this.archieveState = 3
        }
        // Runs after the fields above are copied, since it receives this whole object. An IAP
        // resource gets lock state 3 even when valueType is 0; a non-IAP resource with valueType 0
        // gets 2, and any other keeps the base value.
        if (ResourceLockUtils.isIapResource(this)) {
            this.lockState = 3
        } else if (this.valueType == 0) {
            this.lockState = 2
        }

        // fill pages
        val layout = item.pages
        if (null != layout) {
            // The layout's id field serves as the page count.
            val pageCount = layout.id
            var name = layout.name
            val pattern = item.pattern
            if (pageCount > 0 && !TextUtils.isEmpty(name)) {
                try {
                    // If decoding throws, the raw name is kept and the pages are still generated.
                    name = URLDecoder.decode(name, "utf-8")
                } catch (ex: UnsupportedEncodingException) {
                    ex.printStackTrace()
                } catch (ex: IllegalArgumentException) {
                    ex.printStackTrace()
                }
                // Both arrays hold exactly pageCount entries, and index idx describes page idx +
                // 1.
                this.archivesContent = arrayOfNulls<String>(pageCount)

                pageNames = Array<String>(pageCount) { "" }
                for (idx in 0 until pageCount) {
                    // Pages 1 to 9 are zero-padded, so name "bg" gives bg01.png at idx 0. idx 9
                    // gives bg10.png with plain %d, so names have the same width up to page 99.
                    val pgName = if (idx < 9) "%s%02d.png" else "%s%d.png"

                    pageNames[idx] = String.format(
                        Locale.US,
                        pgName,
                        name,
                        idx + 1
                    )

                    this.archivesContent[idx] = String.format(
                        Locale.US,
                        pgName,
                        pattern,
                        idx + 1
                    )
                }
            }
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

    }

    /**
     * Rebuilds from the no-argument constructor plus base fields only, so item and layoutId remain
     * uninitialized on the result.
     */
    private class PackGridResourceInfoCreator : Parcelable.Creator<PackGridResourceInfo> {

        override fun createFromParcel(source: Parcel): PackGridResourceInfo {
            val p = PackGridResourceInfo()
            p.baseCreateFromParcel(source)
            return p
        }

        override fun newArray(size: Int): Array<PackGridResourceInfo?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        /**
         * Exposed as a static field named CREATOR, which is the name Android's Parcelable
         * mechanism looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PackGridResourceInfo> = PackGridResourceInfoCreator()

    }
}
