/*
 * Carries a grid template's launch parameters between Android components as a Parcelable.
 * writeToParcel and createFromParcel must keep the same field order.
 */
package com.bravonex.app.release.gridtemplate

import android.os.Parcel
import android.os.Parcelable

data class GridTemplateLaunchInfo(
    val pkgUrl: String,
    val fileName: String,
    val imageCount: Int,
    val appVersion: String?,
    val supportVideo: Boolean = false
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(pkgUrl)
        writeString(fileName)
        writeInt(imageCount)
        writeString(appVersion)
        // The Boolean is written as an Int, 1 for true and 0 for false. Reading treats any nonzero
        // value as true.
        writeInt(if (supportVideo) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<GridTemplateLaunchInfo> {
        /**
         * Fields are read in write order, and a null pkgUrl or fileName throws here.
         */
        override fun createFromParcel(parcel: Parcel) = parcel.run {
            GridTemplateLaunchInfo(
                pkgUrl = readString()!!,
                fileName = readString()!!,
                imageCount = readInt(),
                appVersion =  readString(),
                supportVideo = readInt() != 0
            )
        }
        override fun newArray(size: Int) = arrayOfNulls<GridTemplateLaunchInfo>(size)
    }
}
