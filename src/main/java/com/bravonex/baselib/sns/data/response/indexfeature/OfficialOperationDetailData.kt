/*
 * Operation banner item that extends BannerFeatureDetailData with a start and end time and button
 * text, and can be passed between Android components as a Parcelable. The parcel constructor reads
 * the fields in the same order that writeToParcel writes them, so the two must change together.
 * isValid accepts only types 0 to 4, needs endTime to be in the future, and asks
 * OperationPostCache whether the post was already shown.
 */
package com.bravonex.baselib.sns.data.response.indexfeature

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.cache.OperationPostCache

class OfficialOperationDetailData() : BannerFeatureDetailData(), Parcelable {
    /**
     * Parcelable looks up this companion by the name CREATOR to rebuild instances. It also holds
     * the type constants that isValid checks.
     */
    companion object CREATOR : Parcelable.Creator<OfficialOperationDetailData> {
        const val OPERATION_TYPE_PERSONAL_PROFILE = 0
        const val OPERATION_TYPE_HASH_TAG = 1
        const val OPERATION_TYPE_RECOMMEND = 2
        const val OPERATION_TYPE_URL = 3
        const val OPERATION_TYPE_CONTENTOS_OFFICIAL = 4

        override fun createFromParcel(parcel: Parcel): OfficialOperationDetailData {
            return OfficialOperationDetailData(parcel)
        }

        override fun newArray(size: Int): Array<OfficialOperationDetailData?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this() {
        // id, type, position and isAd must be non-null when written, because the cast to a
        // non-null Int fails on null.
        id = parcel.readValue(Int::class.java.classLoader) as Int
        type = parcel.readValue(Int::class.java.classLoader) as Int
        // readStringList fills the list it is given instead of returning a new one.
        parcel.readStringList(images)
        thumbnail = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as Int
        actionContent = parcel.readString()
        tab = parcel.readString()
        isAd = parcel.readValue(Int::class.java.classLoader) as Int
        // Each readInt or readLong call here must match a writeInt or writeLong call in
        // writeToParcel.
        blockId = parcel.readInt()
        bg_color = parcel.readString()
        titleColor = parcel.readString()
        tailid = parcel.readString()
        blockType = parcel.readString()
        times = parcel.readInt()
        startTime = parcel.readLong()
        endTime = parcel.readLong()
        buttonText = parcel.readString()

    }

    @Expose
    @SerializedName("startTime")
    var startTime: Long = 0

    @Expose
    @SerializedName("endTime")
    var endTime: Long = 0

    @Expose
    @SerializedName("button_text")
    var buttonText: String? = null

    /**
     * For example, type 3 with endTime one hour from now and no shown record gives true, while
     * type 5 always gives false. A null type or id throws at the !! operator.
     */
    fun isValid(): Boolean {
        return if (type!! in OPERATION_TYPE_PERSONAL_PROFILE..OPERATION_TYPE_CONTENTOS_OFFICIAL) {
            // Valid only while endTime has not yet passed and the post is not marked shown in the
            // cache.
            endTime > System.currentTimeMillis() &&
                !OperationPostCache.instance.isPostShown(id!!)
        } else {
            false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Equality requires the same runtime class, the superclass's equality, and then a matching
        // buttonText.
        if (!super.equals(other)) return false

        other as OfficialOperationDetailData

        return buttonText == other.buttonText
    }

    override fun hashCode(): Int {
        // A null id counts as 0. Only id and actionContent go into the hash.
        var result = id ?: 0
        result = 31 * result + (actionContent?.hashCode() ?: 0)
        return result
    }

    /**
     * writeValue writes the boxed fields that the constructor reads back with readValue.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(type)
        parcel.writeStringList(images)
        parcel.writeString(thumbnail)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeValue(position)
        parcel.writeString(actionContent)
        parcel.writeString(tab)
        parcel.writeValue(isAd)
        parcel.writeInt(blockId)
        parcel.writeString(bg_color)
        parcel.writeString(titleColor)
        parcel.writeString(tailid)
        parcel.writeString(blockType)
        parcel.writeInt(times)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeString(buttonText)
    }

    /**
     * Returns 0, so no special objects such as file descriptors are flagged.
     */
    override fun describeContents(): Int {
        return 0
    }
}
