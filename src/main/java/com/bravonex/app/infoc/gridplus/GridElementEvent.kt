/*
 * Builds a grid_element log event from three byte codes: element type, action and entry function.
 * The secondary constructors derive the element code from an edited item or from the grid
 * controller, using the private resolvers in the companion. toString renders the three codes as an
 * ampersand-joined key=value string.
 */
package com.bravonex.app.infoc.gridplus

import com.bravonex.app.common.AppConfig
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.CustomGridItem
import com.bravonex.app.release.GridController
import com.bravonex.app.release.PicItem
import com.bravonex.app.release.StickerItem
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.baselib.gridlog.BaseEvent

/**
 * Grid 元素统计（grid_element）。
 */
class GridElementEvent(
    /** 元素类型，对应 element 枚举，见 ElementType */
    private val element: Byte = 0,
    /** 元素操作，对应 act 枚举，见 ImageOperation */
    private val act: Byte = 0,
    /** 功能入口，对应 element_function 枚举 */
    private val elementFunction: Byte = 0
) : BaseEvent() {

    /**
     * The element function defaults to 0, the same code as ElementFunctionType.UNKNOWN.
     */
    constructor(item: BaseItem, act: Byte) : this(typeOfItem(item).value, act, 0)

    constructor(item: BaseItem, act: Byte, elementFunction: Byte) :
        this(typeOfItem(item).value, act, elementFunction)

    /**
     * The element code comes from typeOfView, which chooses by AppConfig.mode alone.
     */
    constructor(view: GridController, act: Byte) : this(typeOfView(view).value, act, 0)

    /**
     * Bytes are widened with toInt, so the codes print as signed decimals; a StickerItem with
     * styleType 5 and act 1 gives element=24&act=1&element_function=0.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("element=").append(element.toInt())
        sb.append("&act=").append(act.toInt())
        sb.append("&element_function=").append(elementFunction.toInt())
        return sb.toString()
    }

    override fun getEventName(): String = "grid_element"

    /** element 类型 */
    enum class ElementType(val value: Byte) {
        UNKNOWN(0.toByte()),
        GRID_IMAGE(1.toByte()),
        SINGLE_EDIT_IMAGE(2.toByte()),
        /** 拼贴图片 */
        SCRAPBOOK_IMAGE(11.toByte()),
        /** diy布局图片 */
        DIY_LAYOUT_IMAGE(12.toByte()),
        STICKER(21.toByte()),
        WATERMARK(22.toByte()),
        /** 自由剪切图片 */
        FREE_CROP_STICKER(23.toByte()),
        /** 附加内容图片 */
        ADD_ON_IMAGE(24.toByte()),
        TEXT(41.toByte())
    }

    /** act 一级枚举（image 操作） */
    enum class ImageOperation(val value: Byte) {
        UNKNOWN(0.toByte()),
        DELETE(1.toByte()),
        FLIP(2.toByte()),
        LINEAR_MAP(3.toByte()),
        CLONE(4.toByte())
    }

    /** element_function 一级枚举 */
    enum class ElementFunctionType(val value: Byte) {
        UNKNOWN(0.toByte()),
        FUNCTION_ICON_CLICK(3.toByte()),
        CENTER_ALIGNED(15.toByte())
    }

    companion object ElementTypeResolver {
        /**
         * The first matching type check wins. Sticker styles 2 and 5 get their own codes, any
         * other sticker style maps to STICKER (21), and an item of any unlisted type maps to
         * UNKNOWN (0).
         */
        private fun typeOfItem(item: BaseItem): ElementType = when (item) {
            is PicItem -> ElementType.SCRAPBOOK_IMAGE
            is WatermarkItem -> ElementType.WATERMARK
            is StickerItem -> when (item.styleType) {
                2 -> ElementType.FREE_CROP_STICKER
                5 -> ElementType.ADD_ON_IMAGE
                else -> ElementType.STICKER
            }
            is TextItem -> ElementType.TEXT
            is CustomGridItem -> ElementType.DIY_LAYOUT_IMAGE
            else -> ElementType.UNKNOWN
        }

        /**
         * Modes 5 and 15 report SINGLE_EDIT_IMAGE (2); every other mode reports GRID_IMAGE (1).
         */
        private fun typeOfView(view: GridController): ElementType = when (AppConfig.mode) {
            5, 15 -> ElementType.SINGLE_EDIT_IMAGE
            else -> ElementType.GRID_IMAGE
        }
    }
}
