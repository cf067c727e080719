package com.bravonex.app.watermark.config

/** A spacer row of a watermark list; it spans the whole row. */
class DividerItem(id: Int = 0) : ItemBase(id, ItemType.Text.value)
