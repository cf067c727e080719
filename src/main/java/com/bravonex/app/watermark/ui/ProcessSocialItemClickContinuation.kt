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
    ctx: EditorCallback,
    self: FragmentWatermark,
    templateItem: TemplateItem,
) {
    val item = createTextItemFromView(self.context, ctx) ?: return
    val mode = self.loadTextItem(item).await()
    val origStr = item.getText()!!
    val str = stripLineBreaks(origStr)

    // If the text is empty after line breaks are stripped, nothing happens and no error is logged.
    if (!str.isNullOrEmpty()) {
        templateItem.name = str

        val socialItem = self.createSocialItem(templateItem)
        if (socialItem != null) {
            self.watermarkViewModel?.saveTextAttrib(
                templateItem.id, templateItem.type.id, socialItem.textAttrib)
            // When there is no saved attrib, alpha falls back to 255 and the render step is
            // skipped.
            val attribSavor = self.watermarkViewModel?.getSocialAttrib(templateItem.id)
            socialItem.customText = str
            socialItem.updateText(socialItem.provideText())

            val alpha = attribSavor?.alpha ?: 255
            socialItem.setAlpha(alpha)

            if (attribSavor != null) {
                // The rotation is cleared on the saved attrib object itself before rendering, so
                // that object keeps zero rotation afterwards.
                attribSavor.rotation = 0f
                socialItem.render(self.context!!, attribSavor, false)
            }

            // The listener is added before applyWatermarkFull, so changes made in that call reach
            // the view model.
            socialItem.addListener(self.watermarkViewModel)
            socialItem.applyWatermarkFull(true, templateItem.id,
                self.watermarkViewModel?.getSocialAttrib(templateItem.id), null, null)
            val list = getFragmentsByType(self)[WaterMarkItemType.SOCIAL]
            if (list != null) {
                list.refresh()
                list.eventChannel?.offer(Alignment.Start)
            }
            self.attachSocialItem(templateItem, socialItem)
        } else {
            self.logError("createWaterMarkSocial fail")
        }
    }
}
