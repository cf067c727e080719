/*
 * Holds share data that can travel as a Parcelable. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, with the integer type between targetUrl and
 * imageUrl. A reordering on either side corrupts every field after it.
 */
package com.bravonex.cloudlib.common

import android.os.Parcel
import android.os.Parcelable

open class ShareContent() : Parcelable {
    constructor(parcel: Parcel) : this() {
        // The string template turns a null read into the text "null", so these properties never
        // hold null.
        sourceName = "${parcel.readString()}"
        title = "${parcel.readString()}"
        summary = "${parcel.readString()}"
        targetUrl = "${parcel.readString()}"
        type = parcel.readInt()
        imageUrl = "${parcel.readString()}"
    }

    var sourceName = ""
    var title = ""
    var summary = ""
    var targetUrl = ""
    var type = 0
    var imageUrl = ""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sourceName)
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeString(targetUrl)
        parcel.writeInt(type)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShareContent> {
        override fun createFromParcel(parcel: Parcel): ShareContent {
            return ShareContent(parcel)
        }

        override fun newArray(size: Int): Array<ShareContent?> {
            return arrayOfNulls(size)
        }
    }
}
