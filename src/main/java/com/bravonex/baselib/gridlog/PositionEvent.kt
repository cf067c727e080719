/*
 * Describes a main-page content interaction by position, content type, act, page and content id,
 * and extends BaseReport directly.
 */
package com.bravonex.baselib.gridlog

import com.bravonex.baselib.stats.BaseReport

class PositionEvent(
    var position: Byte,
    var contentType: Byte,
    var act: Byte,
    var page: Byte,
    _contentId: String = ""
) : BaseReport() {

    var contentId: String = ""

    /**
     * The init block copies the constructor argument into the mutable contentId.
     */
    init {
        contentId = _contentId
    }

    override fun toString(): String {
        return "position=$position&content_type=$contentType&act=$act&page=$page&content_id=$contentId"
    }

    override fun getEventName(): String = "grid_mainpage_content"

    companion object
}
