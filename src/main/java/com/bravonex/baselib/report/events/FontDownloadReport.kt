/*
 * Builds the grid_font_download event; report() in the companion makes and sends it in one call.
 */
package com.bravonex.baselib.report.events

import com.bravonex.baselib.gridlog.BaseEvent

/** A font download from a font list: where it started, which font, its step and result. */
class FontDownloadReport(
    private val page: Byte,
    private val source: Byte,
    private val fontName: String,
    private val step: Byte,
    private val result: Byte,
    private val detail: String
) : BaseEvent() {
    /**
     * Values go in as given, for example page=1&source=2&font_name=a&step=3&result=1&detail=x.
     */
    override fun toString(): String =
        "page=$page&source=$source&font_name=$fontName&step=$step&result=$result&detail=$detail"

    override fun getEventName(): String = "grid_font_download"

    companion object {
        fun report(page: Byte, source: Byte, fontName: String, step: Byte, result: Byte, detail: String) =
            FontDownloadReport(page, source, fontName, step, result, detail).report()
    }
}
