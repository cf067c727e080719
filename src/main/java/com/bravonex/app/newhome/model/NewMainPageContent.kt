/*
 * Carries a main page item's position, content type and content id between Android components as a
 * Parcelable.
 */
package com.bravonex.app.newhome.model

import android.os.Parcel
import android.os.Parcelable

data class NewMainPageContent(
        val position:Byte = 0,
        val contentType:Byte = 0,
        val contentId:String ="") : Parcelable {

    // Parcelable Read/Write Implementation
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written in a fixed order that createFromParcel reads back exactly; changing
        // one side alone misreads the parcel.
        parcel.writeByte(position)
        parcel.writeByte(contentType)
        parcel.writeString(contentId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewMainPageContent> {
            override fun createFromParcel(parcel: Parcel): NewMainPageContent {
                return NewMainPageContent(parcel.readByte(), parcel.readByte(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<NewMainPageContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
