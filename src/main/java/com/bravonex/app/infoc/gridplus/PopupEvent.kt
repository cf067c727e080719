/*
 * Carries page, popup type and action codes for a grid_newpopup event and formats them in that
 * order as page, popuptype and act pairs; every field defaults to 0.
 */
package com.bravonex.app.infoc.gridplus

import com.bravonex.baselib.gridlog.BaseEvent

/**
 * 新增弹窗点击率（grid_newpopup）。
 */
class PopupEvent(
    /** 弹窗所在页面，对应 page 枚举 */
    private val page: Byte = 0,

    /** 弹窗类型 */
    private val popupType: Int = 0,

    /** 弹窗行为 act 枚举 */
    private val act: Byte = 0
) : BaseEvent() {

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("page=").append(page.toInt())
        sb.append("&popuptype=").append(popupType)
        sb.append("&act=").append(act.toInt())
        return sb.toString()
    }

    override fun getEventName(): String = "grid_newpopup"


    companion object PopupEventCompanion
}
