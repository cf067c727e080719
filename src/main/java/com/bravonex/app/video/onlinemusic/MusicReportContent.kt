/*
 * Carries a music source byte, track id and genre id between Android components as a Parcelable.
 * Creator rebuilds it by reading a parcel, and writeToParcel fills one.
 */
package com.bravonex.app.video.onlinemusic

import android.os.Parcel
import android.os.Parcelable

data class MusicReportContent(
    val source: Byte = 0,
    val trackId: Int =0,
    val genreId: Int =0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MusicReportContent> = Creator()
    }

    class Creator : Parcelable.Creator<MusicReportContent> {
        override fun createFromParcel(source: Parcel): MusicReportContent {
            // Reads the fields in the order writeToParcel writes them: one byte, then trackId,
            // then genreId. Changing the order on either side would swap the two ints without any
            // error.
            return MusicReportContent(source.readByte(), source.readInt(), source.readInt())
        }

        override fun newArray(size: Int): Array<MusicReportContent?> {
            return arrayOfNulls(size)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(source)
        parcel.writeInt(trackId)
        parcel.writeInt(genreId)
    }
}
