/*
 * Declares the two callbacks that hand an edited watermark item back by id and list type: text
 * attributes go through one and alpha attributes through the other.
 */
package com.bravonex.app.watermark.contract

import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.release.attrib.TextAttrib

/**
 * Where a watermark item's edited attributes go: the implementation stores them for the item's
 * id under its list type (ItemType value).
 */
interface WaterMarkContract {
    fun setWaterMarkItemSaverClient(id: Int, type: Int, attrib: TextAttrib)

    fun setWaterMarkItemAlphaSaverClient(id: Int, type: Int, attrib: AlphaItemAttrib)
}
