/*
 * Describes a watermark that Gson can fill through the serialized names and that can travel as a
 * Parcelable. writeToParcel and createFromParcel must keep the same order: id, thumbnailId, imgId,
 * scale. The original bitmap sizes are not parcelled, so a copy read from a parcel has both set to
 * -1.
 */
package com.bravonex.baselib.watermark

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WatermarkInfo(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("thumbnailId")
    val thumbnailId: Int = 0,

    @SerializedName("imgId")
    var imgId: Int = 0,

    @SerializedName("scale")
    val scale: Float = 0f
) : Parcelable {
    // Not written to the parcel
    @SerializedName("oriBitmapWidth")
    var oriBitmapWidth: Int = -1

    /**
     * Like the width, -1 means not yet known and is what an unparcelled copy holds.
     */
    @SerializedName("oriBitmapHeight")
    var oriBitmapHeight: Int = -1

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(thumbnailId)
        parcel.writeInt(imgId)
        parcel.writeFloat(scale)
    }

    companion object CREATOR : Parcelable.Creator<WatermarkInfo> {
        /**
         * Positional reads must match the write order exactly, or values land in the wrong fields.
         */
        override fun createFromParcel(source: Parcel): WatermarkInfo = WatermarkInfo(
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readFloat()
        )


        override fun newArray(size: Int): Array<WatermarkInfo?> = arrayOfNulls(size)
    }


}
