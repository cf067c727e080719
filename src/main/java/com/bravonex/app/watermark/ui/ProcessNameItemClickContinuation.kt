/*
 * Coroutine body that turns a tapped name template into a text watermark. It builds a text item
 * from the editor callback, waits for its layout, strips line breaks from its text, then asks the
 * fragment for a name item at scale 0.5. On success it links the item's attributes to the view
 * model's saver for this template, applies text and attributes, rescales and places it, saves the
 * name list, signals it, and attaches the item. A failed creation only logs an error.
 */
package com.bravonex.app.watermark.ui

import android.text.Layout
import com.bravonex.app.release.EditorCallback
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.watermark.config.ShapeItem
import com.bravonex.app.watermark.config.WaterMarkItemType
import com.bravonex.app.watermark.createTextItemFromView
import com.bravonex.app.watermark.mode.Alignment
import com.bravonex.app.watermark.stripLineBreaks

/**
 * FragmentWatermark.processNameItemClick() 中启动的协程体。
 */
internal suspend fun processNameItemClick(
    callback: EditorCallback,
    self: FragmentWatermark, shapeItem: ShapeItem
) {
    // No item from the callback ends the coroutine quietly, with nothing created or logged.
    val item = createTextItemFromView(self.context, callback) ?: return
    val mode = self.loadTextItemLayout(item).await()

    // Throws if the item has no text.
    val origStr = item.getText()!!
    val nameText = stripLineBreaks(origStr)
    val textItem = self.createNameItem(shapeItem, nameText, 0.5f)
    if (textItem != null) {
        // The listener is bound to the saver first, and the item's current attributes are then
        // stored into that same saver.
        textItem.setAttribListener(self.watermarkViewModel
            ?.getWaterMarkItemSaverClient(shapeItem.getId(), shapeItem.getType().value))
        val attrib = textItem.textAttrib
        if (attrib != null) {
            self.watermarkViewModel?.setWaterMarkItemSaverClient(shapeItem.getId(), shapeItem.getType().value, attrib)
        }
        textItem.watermarkText = nameText
        textItem.applyText(nameText)

        val attrib1: TextAttrib = textItem.syncAttrib()
        textItem.applyAttrib(self.context!!, attrib1, false, false, true)

        // The factor is 0.5 over the current ratio, for example 2 when the ratio is 0.25, so the
        // item targets a ratio of 0.5 whatever scale it was created at.
        textItem.scaleBy(0.5f / textItem.scaleRatio)
        textItem.jitterPosition()

        if (shapeItem.isLegacyDefault() || shapeItem.isSpecial())
            textItem.strokeValue
        textItem.updateLayout()

        // Special shapes are centred after updateLayout.
        if (shapeItem.isSpecial())
            textItem.setAlignment(Layout.Alignment.ALIGN_CENTER)

        shapeItem.setName(nameText)
        val list = self.fragments[WaterMarkItemType.NAME]
        if (list != null) {
            list.saveItems()
            // trySend does not suspend; if the channel cannot take the value now, the signal is
            // dropped.
            list.actionChannel?.trySend(Alignment.Start)
        }

        self.attachNameItem(shapeItem, textItem)
        self.updateDeleteButtonVisibility(WaterMarkItemType.NAME)
    } else {
        self.logError("createWaterMarkText fail")
    }
}
