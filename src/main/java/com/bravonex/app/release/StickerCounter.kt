/*
 * Counts stickers in an item list by kind. A null list gives 0, and each count is narrowed to a
 * Byte.
 */
package com.bravonex.app.release

/**
 * 纯函数计算贴纸统计。
 */
class StickerCounter {
    companion object StickerCounterCompanion {
        /** valueType 为 1 或 2 的贴纸计数 */
        fun countValueStickers(elements: List<BaseItem>?): Byte {
            elements ?: return 0
            // Only StickerItem instances count here; other BaseItem types are skipped.
            val stickers = elements.filterIsInstance<StickerItem>()
            return stickers.count {
                val t = it.stickerInfo?.getValueType()
                t == 1 || t == 2
            }.toByte()
        }

        /** 其余贴纸计数 */
        fun countNonValueStickers(elements: List<BaseItem>?): Byte {
            elements ?: return 0
            val stickers = elements.filterIsInstance<StickerItem>()
            return stickers.count {
                val t = it.stickerInfo?.getValueType()
                // A sticker whose `stickerInfo` is null gives a null `t`, so it counts here as a
                // non-value sticker.
                t != 1 && t != 2
            }.toByte()
        }

        /** GIF 贴纸计数 */
        fun countGifStickers(elements: List<BaseItem>?): Byte {
            elements ?: return 0
            // Tests every element for StickerGifItem directly, without first filtering to
            // StickerItem.
            return elements.count { it is StickerGifItem }.toByte()
        }
    }
}
