/*
 * Builds a layout resource description from a repository record. The init block derives id,
 * package name, price, lock and archive state, icon and banner URLs, and the expected preview file
 * list, then computes the download path and checks the archive. A null record, as the parcel
 * constructor passes, leaves every field at its default, so only base fields read from the parcel
 * are set. Storage operations go to the shared LayoutResourceManager.
 */
package com.bravonex.app.release.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.bravonex.app.release.repo.RepoLayoutInfo
import com.bravonex.app.resources.ResourceInfoHelper
import com.bravonex.app.resources.ResourceRepository
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.app.resources.sticker.StickerUtils
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.baselib.support.PriceFormatter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

class MaterialLayoutInfo(info: RepoLayoutInfo?) : BaseResourcesInfo(10), ResourceRepository {
    private var description: String? = ""
    private var displayName: String? = null
    private var color: Int = 0xFFFFFF
    var bannerUrl: String? = null
        private set
    /**
     * Integer form of id, or 0 when id is not numeric.
     */
    var numericId: Int = 0
        private set
    private var previewPaths: Array<String> = arrayOf()
    private var priority: Int = 1

    override fun getMaterialType(): Int = 7

    override fun isNeedToPayMaterial(): Boolean = true

    /**
     * True only after init sees isNew == 1 and sets type to 2.
     */
    override fun isNewResource(): Boolean = type == 2

    override fun getDecompressedPath(): String = ""

    override fun getResourceDisplayName(): String = displayName ?: "LayoutName $id"

    override fun getSavePath(): String = ""

    override fun getResourceBannerUrl(): String = bannerUrl ?: ""

    override fun isDownloadedToLocal(): Boolean =
        LayoutResourceManager.getSharedInstance().containsResource(this)

    init {
        if (info != null) {
            this.id = info.id.toString()
            this.numericId = try { Integer.parseInt(this.id) } catch (e: Exception) { 0 }
            this.versionCode = info.version
            // An empty repo package name falls back to one built from the id, and that name also
            // becomes product_id.
            if (info.pkgName.isNullOrEmpty()) {
                this.packageName = "custom_layout_$id"
            } else {
                this.packageName = info.pkgName
            }

            this.archivesUrl = if (info.path.isNullOrEmpty()) "" else info.path

            // A missing repo price is stored as the string 0.998 rather than left empty.
            this.price = info.price?.toString() ?: "0.998"
            this.localPrice = if (price.isNullOrEmpty() || price == "0") ""
                else String.format("USD $ %s", price)
            this.localPrice = PriceFormatter.formatPrice(this.price)

            // Zero points become an empty string; other values are truncated, so 12.7 becomes 12.
            this.points = if (info.points == 0f) "" else info.points.toInt().toString()
            this.product_id = packageName
            this.valueType = info.type

            if (info.isNew == 1) {
                this.type = 2
            }

            // Local layouts get archive state 3 and skip the lock checks; otherwise an IAP
            // resource gets lock 3, which takes precedence over the valueType 0 case that gets
            // lock 2.
            if (info.isLocal == 1) {
                this.archieveState = 3
            } else {
                if (ResourceLockUtils.isIapResource(this)) {
                    this.lockState = 3
                } else if (this.valueType == 0) {
                    this.lockState = 2
                }
            }

            if (info.icon.isNullOrEmpty()) {
                this.logoUrl = ""
            } else {
                this.logoUrl = info.icon
            }
            // A positive nativeIconId blanks logoUrl, overriding any icon from the repo.
            if (this.nativeIconId > 0) {
                this.logoUrl = ""
            }

            // The banner falls back to the icon URL, then to an empty string.
            this.bannerUrl = if (info.banner.isNullOrEmpty()) (info.icon ?: "") else info.banner
            this.archivesSize = info.pkgSize ?: 0
            this.displayName = info.name

            val preview = info.preview
            if (preview != null) {
                // preview.name holds a color string, and an unparsable value falls back to
                // 0xFFFFFF.
                this.color = try {
                    Color.parseColor(preview.name)
                } catch (ignored: Exception) {
                    0xFFFFFF
                }

                // preview.id is the number of preview images and preview.path is their URL prefix;
                // nothing is filled in unless the count is positive and the prefix is non-empty.
                val count = preview.id
                var basePreviewUrl: String? = preview.path
                if (count > 0 && !basePreviewUrl.isNullOrEmpty()) {
                    try {
                        // If decoding throws, the undecoded prefix is kept.
                        basePreviewUrl = URLDecoder.decode(basePreviewUrl, "utf-8")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                    archivesContent = Array(count) { "" }
                    previewPaths = Array(count) { "" }
                    // Preview files are numbered from 1; the archive lists them by file name only.
                    for (i in 0 until count) {
                        // Index i gives file number i+1 with at least two digits: i=0 gives the
                        // prefix plus 01.png, and i=9 gives 10.png.
                        val fmt = if (i < 9) "%s%02d.png" else "%s%d.png"
                        previewPaths[i] = String.format(Locale.US, fmt, basePreviewUrl, i + 1)
                        archivesContent[i] = previewPaths[i].substring(previewPaths[i].lastIndexOf("/") + 1)
                    }
                }
            }

            this.archivesPath = ResourceInfoHelper.getDownloadPath(this)
            try {
                // Verification runs only while archieveState is still -1, so a local layout
                // already set to 3 skips it; any exception leaves the state unchanged.
                if (this.archieveState == -1) {
                    archieveState = StickerUtils.verifyArchive(this.versionCode, this.archivesPath, this.archivesContent)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * A parcel-built instance carries the base fields that writeToParcel writes, and none of the
     * repo fields.
     */
    constructor(parcel: Parcel) : this(null as RepoLayoutInfo?) {
        baseCreateFromParcel(parcel)
    }

    override fun deleteResourceInfo(): Boolean = LayoutResourceManager.getSharedInstance().deleteResource(this)

    override fun addLocalResourceInfo(): Boolean = LayoutResourceManager.getSharedInstance().addResource(this)

    /**
     * Verifies against the layout directory rather than archivesPath; shouldDownload does not
     * change the result.
     */
    override fun confirmArchiveValid(shouldDownload: Boolean): Int =
        StickerUtils.verifyArchive(this.versionCode, getResourceDownloadPath(), this.archivesContent)

    override fun getResourceDownloadPath(): String = LayoutResourceManager.getLayoutDirectory()

    /**
     * Writes only base fields, which matches what the parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MaterialLayoutInfo> {
        override fun createFromParcel(parcel: Parcel): MaterialLayoutInfo =
            MaterialLayoutInfo(parcel)

        override fun newArray(size: Int): Array<MaterialLayoutInfo?> =
            arrayOfNulls(size)
    }
}
