package com.bravonex.app.release

/** The item lists of the editor canvas: stickers, texts, photos, free-grid cells and watermark-like items. */
sealed class ItemType {
    object StickerType : ItemType()
    object TextType : ItemType()
    object PicType : ItemType()
    object CustomGridType : ItemType()
    object ItemTypes : ItemType()
    /** Text items added from the text history and from a text style. */
    object TextHistoryType : ItemType()
    object TextStyleType : ItemType()
}
