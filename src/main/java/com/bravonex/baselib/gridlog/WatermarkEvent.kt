/*
 * Records watermark settings on the edit page under grid_editdetail_watermark, with counts of
 * logo, name and social watermarks, a social type held as a Short and a social name.
 */
package com.bravonex.baselib.gridlog

data class WatermarkEvent(
    val pagetype: Byte = 0,
    val watermark: Byte = 0,
    val tab: Byte = 0,
    val watermarkNumLogo: Byte = 0,
    val watermarkNumName: Byte = 0,
    val watermarkNumSocial: Byte = 0,
    val typeSocial: Short = 0,
    val socialname: String = ""
) : BaseEvent() {

    override fun toString(): String {
        return "&pagetype=${pagetype}&watermark=${watermark}&tab=${tab}&watermark_num_logo=${watermarkNumLogo}" +
                "&watermark_num_name=${watermarkNumName}&watermark_num_social=${watermarkNumSocial}&type_social=${typeSocial}&socialname=${socialname}"
    }

    override fun getEventName(): String = "grid_editdetail_watermark"
}
