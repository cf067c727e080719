/*
 * Describes one font resource (its naming, tags, download state and archive location) and plugs it
 * into the shared resource model. Download, delete and archive checks delegate to
 * FontResourceManager's shared instance and to FontPathHelper, with the archive folder named by
 * folderName under the font directory. equals compares familyName, folderName, displayName, tags
 * and styleType, while hashCode uses only folderName and styleType. Parcelling writes the base
 * fields first and then a fixed sequence, which CREATOR reads back in the same order.
 */
package com.bravonex.app.resources.font

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import com.bravonex.app.resources.ResourceRepository
import com.bravonex.app.store.ui.DetailPreviewDlgFragment
import com.bravonex.baselib.dialogs.DialogHost
import com.bravonex.baselib.resources.BaseResourcesInfo

class FontResourceInfo : BaseResourcesInfo(11),ResourceRepository, DialogHost {
    var isSelected = false
    var isFullLogoUrl = false // logoUrl is already a complete URL
    var isPreset = false
    var isExpanded = false
    var isGroup = false
    var previewUrl: String = ""

    var downloadUrl: String = ""

    var fontName: String = ""

    var isCloudFont = false
    var isUserFont = false

    var childFonts: List<FontResourceInfo> = arrayListOf()

    var folderName: String = ""
    var familyName: String = ""
    var displayName: String = ""
        get() = field
        set(value) {
            field = value
        }

    var tags: Set<String> = mutableSetOf<String>()
    var languages: Set<String> = mutableSetOf<String>()
    var styleType: Int = 0
    var keywords: Set<String> = mutableSetOf<String>()
    var downloadProgress: Int = -1 // 100 means the font is downloaded
    var fileName: String = ""
    /** The name shown before the user renames it: the font name, else the file name. */
    val defaultName: String
        get() = fontName.ifEmpty { fileName }

    override fun getFragmentTag(): String {
        return DetailPreviewDlgFragment.TAG
    }
    override fun onDlgShow(activity: FragmentActivity?) {

    }

    override fun isDownloadedToLocal(): Boolean {
        // Only the exact value 100 counts, so the default -1 and any partial progress such as 99
        // give false.
        return (downloadProgress == 100)
    }

    override fun getDecompressedPath(): String? {
        return null
    }

    override fun isNeedToPayMaterial(): Boolean {
        return true
    }

    override fun deleteResourceInfo(): Boolean {
        return FontResourceManager.getSharedInstance().deleteResource(this)
    }

    override fun addLocalResourceInfo(): Boolean {
        return FontResourceManager.getSharedInstance().addResource(this)
    }

    override fun getMaterialType(): Int {
        return 5
    }

    override fun isNewResource(): Boolean {
        return false
    }

    override fun getResourceDisplayName(): String {
        return displayName
    }

    override fun getResourceDownloadPath(): String {
        return FontPathHelper.getArchivePath(this)
    }

    override fun getResourceBannerUrl(): String {
        // With isFullLogoUrl false, a logoUrl of "a.png" is appended to the fixed fonts CDN
        // prefix; with it true, logoUrl is returned unchanged.
        return if (isFullLogoUrl) logoUrl else "https://media.appcdn.example/fonts/" + logoUrl
    }

    override fun confirmArchiveValid(shouldInit:Boolean):Int {
        // Yields 1, 2 or 5 from FontPathHelper by looking for each archivesContent entry inside
        // the folderName directory under the font directory.
        return FontPathHelper.checkArchiveState(versionCode, getResourceDownloadPath(), archivesContent)
    }

    override fun getSavePath():String? {
        return null;
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as FontResourceInfo?

        if (familyName != that!!.familyName) return false
        if (folderName != that!!.folderName) return false
        if (displayName != that!!.displayName) return false
        if (if (tags != null) tags != that!!.tags else that!!.tags != null) return false
        return styleType == that!!.styleType

    }

    /**
     * Both fields used here are also compared in equals, so objects that are equal under equals
     * always share a hash code.
     */
    override fun hashCode(): Int {
        var result = folderName.hashCode()
        result = 31 * result + styleType
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Base fields go first because CREATOR fills them through baseCreateFromParcel before
        // reading the fields below, so these writes must stay in the same order as the reads.
        super.writeToParcel(dest, flags)
        // Fields not written here, such as downloadProgress, isSelected and childFonts, come back
        // at their defaults after a round trip, so isDownloadedToLocal is then false.
        dest.writeInt(if (isFullLogoUrl) 1 else 0)
        dest.writeInt(if (isPreset) 1 else 0)
        dest.writeString(downloadUrl)
        dest.writeString(fontName)
        dest.writeString(fileName)
        dest.writeString(familyName)
        dest.writeString(folderName)
        dest.writeString(displayName)
        dest.writeStringList(tags.toList())
        dest.writeInt(styleType)
        dest.writeStringList(keywords.toList())
        dest.writeString(logoUrl)
    }

    companion object {
        // equals() and hashCode() do not consider isFullLogoUrl
        @JvmField
        val CREATOR: Parcelable.Creator<FontResourceInfo> = object : Parcelable.Creator<FontResourceInfo> {
            override fun createFromParcel(source: Parcel): FontResourceInfo {
                return fillFromParcel(
                    FontResourceInfo(),source).apply {
                    // Booleans travel as ints, and only 1 reads back as true.
                    isFullLogoUrl = source.readInt() == 1
                    isPreset = source.readInt() == 1
                    downloadUrl = source.readString() ?: ""
                    fontName = source.readString() ?: ""
                    fileName = source.readString() ?: ""
                    familyName = source.readString() ?: ""
                    folderName = source.readString() ?: ""
                    displayName = source.readString() ?: ""
                    // The string list is read into a fresh list and turned back into a set,
                    // matching the set that writeToParcel flattened.
                    tags = arrayListOf<String>().apply{source.readStringList(this)}.toSet()
                    styleType = source.readInt()
                    keywords = arrayListOf<String>().apply{source.readStringList(this)}.toSet()
                    logoUrl = source.readString()

                }

            }

            override fun newArray(size: Int): Array<FontResourceInfo?> {
                return arrayOfNulls(size)
            }

            fun fillFromParcel(info: FontResourceInfo, source: Parcel): FontResourceInfo {
                info.baseCreateFromParcel(source)
                return info
            }

        }

    }
}
