/*
 * Holds one saved watermark entry for Gson storage. The typed attrib is transient, so Gson skips
 * it; init copies it into attribString, which is stored in its place. loadAttrib later rebuilds a
 * typed attrib from that string, choosing the class by id range. After Gson reads an item, attrib
 * stays unset until loadAttrib is called.
 */
package com.bravonex.app.watermark.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.watermark.config.ItemIds
import com.bravonex.app.watermark.config.ItemType
import com.bravonex.baselib.watermark.WatermarkInfo

data class WaterMarkSaveItem(
    @SerializedName("id")
    private val id: Int = 0,
    @SerializedName("name")
    private val name: String = "",
    @SerializedName("info")
    val info: WatermarkInfo? = null,
    @Transient
    var attrib: WatermarkAttrib? = null,
    @SerializedName("imagePath")
    val imagePath: String = "",
    @SerializedName("fromSource")
    val fromSource: Boolean = false
) {

    val watermarkId get() = id
    val itemName get() = name
    /**
     * Ranges are tested in order, so id 4500 gives Animation2 even if it also lies in the
     * defaultId range; an id matching no range falls to Resource.
     */
    val style: ItemType get() = when {
        id in 4000..4999 -> ItemType.Animation2
        id in 5000..5999 -> ItemType.Image2
        id in ItemIds.defaultId..ItemIds.defaultId + 999 -> ItemType.Frame
        else -> ItemType.Resource
    }

    /**
     * The private setter means only init or Gson fills this; an item built without an attrib keeps
     * an empty string.
     */
    @SerializedName("attribString")
    var attribString = ""
        private set

    init {
        attrib?.let {
            attribString = Gson().toJson(it)
        }
    }

    /**
     * The class is picked by id: 4000–4999 and 2000–2999 give TextAttrib, and 5000–5999 and every
     * other id give AlphaItemAttrib. For example, id 2100 is styled Resource, yet it parses as
     * TextAttrib.
     */
    fun loadAttrib() {
        try {
            when (id) {
                in 4000..4999 -> {
                    attrib = Gson().fromJson(attribString, TextAttrib::class.java)
                }
                in 5000..5999 -> {
                    attrib = Gson().fromJson(attribString, AlphaItemAttrib::class.java)
                }
                in 2000..2999 -> {
                    attrib = Gson().fromJson(attribString, TextAttrib::class.java)
                }

                else -> {
                    attrib = Gson().fromJson(attribString, AlphaItemAttrib::class.java)
                }
            }
        } catch (e: Exception) {
            // an unparsable attrib string leaves the current attrib untouched
        }
    }

}
