package com.bravonex.app.watermark.config

/** The premium row of a watermark list; it spans the whole row and opens the premium offer. */
class HeaderItem(id: Int = 0) : ItemBase(id, ItemType.Overlay.value)
