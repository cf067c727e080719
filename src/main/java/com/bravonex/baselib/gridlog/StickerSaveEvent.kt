/*
 * Records sticker counts at save time, split into premium, free and Giphy stickers, plus page type
 * and video and photo counts; every field is a Byte defaulting to 0.
 */
package com.bravonex.baselib.gridlog

data class StickerSaveEvent(
    val totalSticker: Byte = 0,
    val pgPremiumSticker: Byte = 0,
    val pgFreeSticker: Byte = 0,
    val giphySticker: Byte = 0,
    val pageType: Byte = 0,
    val videoNb: Byte = 0,
    val photoNb: Byte = 0
) : BaseEvent() {
    override fun toString(): String {
        return "total_sticker=${totalSticker}&pg_premium_sticker=${pgPremiumSticker}&pg_free_sticker=${pgFreeSticker}&giphy_sticker=${giphySticker}" +
                "&pagetype=${pageType}&video_nb=${videoNb}&photo_nb=${photoNb}"
    }

    override fun getEventName(): String = "grid_sticker_save"

}
