/*
 * Coroutine body that turns a tapped social template into a social watermark. It builds a text
 * item from the editor callback, waits for its layout and strips line breaks from its text. A
 * non-empty result becomes the template's name and is passed to the fragment to create a social
 * item. That item's attributes are stored in the view model, any saved attributes are read back
 * and applied, and the social list is saved and signalled before the item is attached.
 */
package com.bravonex.app.watermark.ui

import com.bravonex.app.release.EditorCallback
import com.bravonex.app.watermark.config.TemplateItem
import com.bravonex.app.watermark.config.WaterMarkItemType
import com.bravonex.app.watermark.createTextItemFromView
import com.bravonex.app.watermark.mode.Alignment
import com.bravonex.app.watermark.stripLineBreaks

/**
 * FragmentWatermark.processSocialItemClick() 中启动的协程体。
 */
internal suspend fun processSocialItemClick(
    callback: EditorCallback,
    self: FragmentWatermark,
    templateItem: TemplateItem,
) {
    val item = createTextItemFromView(self.context, callback) ?: return
    val mode = self.loadTextItemLayout(item).await()
    val origStr = item.getText()!!
    val nameText = stripLineBreaks(origStr)

    // An empty or null name ends the coroutine with nothing created and nothing logged.
    if (!nameText.isNullOrEmpty()) {
        // The name is set before createSocialItem, so the new item can use it.
        templateItem.setName(nameText)

        val socialItem = self.createSocialItem(templateItem)
        if (socialItem != null) {
            self.watermarkViewModel?.setWaterMarkItemSaverClient(
                templateItem.getId(), templateItem.getType().value, socialItem.getTextAttrib())
            val attribSavor = self.watermarkViewModel?.getSocialAttrib(templateItem.getId())
            socialItem.customText = nameText
            socialItem.updateText(socialItem.customText)

            // Falls back to 255 when no attributes are saved for this template.
            val alpha = attribSavor?.opacity ?: 255
            socialItem.setOpacity(alpha)

            if (attribSavor != null) {
                // Rotation is cleared before the saved attributes are applied.
                attribSavor.rotation = 0f
                socialItem.applyAttrib(self.context!!, attribSavor, false, false, true)
            }

            socialItem.textStyle = self.watermarkViewModel
            // The social attributes are fetched again here, after the rotation was cleared.
            socialItem.applyWatermarkFull(true, templateItem.getId(),
                self.watermarkViewModel?.getSocialAttrib(templateItem.getId()), null, null)
            val list = self.fragments[WaterMarkItemType.SOCIAL]
            if (list != null) {
                list.saveItems()
                list.actionChannel?.trySend(Alignment.Start)
            }
            self.attachSocialItem(templateItem, socialItem)
        } else {
            // Only a failed creation is logged; an empty name is not.
            self.logError("createWaterMarkSocial fail")
        }
    }
}
