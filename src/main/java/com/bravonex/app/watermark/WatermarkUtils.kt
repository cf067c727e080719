/*
 * Builds default-styled text items for the editor and reports which watermark items are on its
 * canvas. createTextItem sizes a white TextItem from explicit dimensions and sets the given text.
 * createTextItemFromView instead sizes an empty item from the editor controller's layout, and
 * returns null when it has no context or callback. stripLineBreaks is a standalone string cleaner.
 * reportWatermarkUsage walks the editor's items once, tallies logo, name and social watermarks
 * into counters, a bit flag and a comma-joined tag string, then sends them all in one
 * WatermarkEvent.
 */
package com.bravonex.app.watermark

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.bravonex.app.common.AppConfig
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.app.release.EditorCallback
import com.bravonex.app.release.ItemType
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.text.TextModeConstants
import com.bravonex.app.watermark.config.ItemIds
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.m.codes.CodeType
import com.bravonex.baselib.gridlog.WatermarkEvent

/**
 * Order matters: the canvas size and typeface are set before the text so measurement uses them,
 * and the state is synced into the attrib last so it holds the finished style.
 */
fun createTextItem(context: Context, text: String, width: Int, height: Int): TextItem {
    val textItem = TextItem(context, "", false)
    textItem.textLayer = TextModeConstants.defaultMode
    textItem.setCanvasWidth(width)
    textItem.setCanvasHeight(height)

    // Falls back to the system default typeface only when the item has none, so text measurement
    // has a font to use.
    if (textItem.typeface == null) {
        textItem.setFont(Typeface.DEFAULT, true, "system_default")
    }

    textItem.updateText(text)
    textItem.updateBounds()
    textItem.setTextColor(Color.WHITE)
    textItem.refreshLayout()
    textItem.syncAttrib()
    return textItem
}

/**
 * Removes newlines, carriage returns and tabs without putting spaces in their place, so "a" and
 * "b" separated by a line break become "ab".
 */
fun stripLineBreaks(input: String): String {
    return input.replace("\n", "").replace("\r", "").replace("\t", "")
}

/**
 * Returns null unless both context and callback are given. Otherwise it sizes an empty TextItem to
 * the editor controller's layout params and finishes it with the same bounds, layout and sync
 * steps as createTextItem, but sets no color.
 */
fun createTextItemFromView(context: Context?, callback: EditorCallback?): TextItem? {
    var textItem: TextItem? = null
    if (context != null && callback != null) {
        textItem = TextItem(context)

        textItem.setCanvasWidth(callback.editorController.layoutParams.width)
        textItem.setCanvasHeight(callback.editorController.layoutParams.height)

        if (textItem.typeface == null) {
            textItem.setFont(Typeface.DEFAULT, true, "system_default")
        }

        textItem.updateText("")
        textItem.updateBounds()
        textItem.refreshLayout()
        textItem.syncAttrib()
    }
    return textItem
}

/**
 * Does nothing when the callback or its editor controller is null. Otherwise it sends exactly one
 * event, with zero counts and an empty tag string when the item list is null.
 */
fun reportWatermarkUsage(callback: EditorCallback?) {
    if (callback != null) {
        callback.editorController?.let {
            val items = it.getItems(ItemType.ItemTypes)
            var normalWatermarkCount: Byte = 0
            var nameWatermarkCount: Byte = 0
            var sequenceSocialWatermarkCount: Byte = 0
            var simpleSocialWatermarkFlag: Short = 0
            var normalWatermarkExtend = ""
            if (items != null) {
                // Only social, name and logo watermark classes are counted; any other item in the
                // list is skipped.
                for (item in items) {
                    if (item is WaterMarkSocialItem) {
                        sequenceSocialWatermarkCount++
                        // one bit per social watermark type, counted from id 4000
                        val offset = item.watermarkType - 4000
                        // Types below 4000 give a negative offset and set no bit. Type 4005, for
                        // example, sets 1 shl 5, which adds 32 to the flag.
                        if (offset >= 0) {
                            simpleSocialWatermarkFlag =
                                (simpleSocialWatermarkFlag.toInt() or (1 shl offset)).toShort()
                        }
                        // Each recognised type appends a short prefix, its custom text and a
                        // trailing comma. A 4000 item with text "abc" followed by a 4009 item with
                        // "x" gives "IG-abc,TT-x,". Unlisted social types are still counted but
                        // add no text.
                        if (item.watermarkType == 4000 || item.watermarkType == 4001) {
                            normalWatermarkExtend += "IG-" + item.customText + ","
                        } else if (item.watermarkType == 4012) {
                            normalWatermarkExtend += "IGTV-" + item.customText + ","
                        } else if (item.watermarkType == 4002) {
                            normalWatermarkExtend += "IGW-" + item.customText + ","
                        } else if (item.watermarkType == 4014 || item.watermarkType == 4015) {
                            normalWatermarkExtend += "IGB-" + item.customText + ","
                        } else if (item.watermarkType == 4013) {
                            normalWatermarkExtend += "LK-" + item.customText + ","
                        } else if (item.watermarkType == 4009) {
                            normalWatermarkExtend += "TT-" + item.customText + ","
                        } else if (item.watermarkType == 4008) {
                            normalWatermarkExtend += "EM-" + item.customText + ","
                        } else if (item.watermarkType == 4005) {
                            normalWatermarkExtend += "FB-" + item.customText + ","
                        } else if (item.watermarkType == 4006) {
                            normalWatermarkExtend += "YU-" + item.customText + ","
                        } else if (item.watermarkType == 4007) {
                            normalWatermarkExtend += "TW-" + item.customText + ","
                        } else if (item.watermarkType == 4016) {
                            normalWatermarkExtend += "Taka-" + item.customText + ","
                        } else if (item.watermarkType == 4017) {
                            normalWatermarkExtend += "Moj-" + item.customText + ","
                        } else if (item.watermarkType == 4018) {
                            normalWatermarkExtend += "Josh-" + item.customText + ","
                        }
                    } else if (item is WaterMarkNameItem) {
                        // Only name watermarks with the legacy default or special id add a "PG-"
                        // entry, but every name watermark is counted.
                        if (
                            item.watermarkInfo?.id == ItemIds.legacyDefaultId ||
                            item.watermarkInfo?.id == ItemIds.specialId
                        ) {
                            normalWatermarkExtend += "PG-" + item.watermarkText + ","
                        }
                        nameWatermarkCount++
                    } else if (item is WaterMarkLogoItem) {
                        normalWatermarkCount++
                    }
                }
            } else {
                normalWatermarkCount = 0
                nameWatermarkCount = 0
                sequenceSocialWatermarkCount = 0
                simpleSocialWatermarkFlag = 0
                normalWatermarkExtend = ""
            }
            // The edit type comes from the host activity and the app's current mode, and the event
            // is tagged with the Premium code whatever items were found.
            WatermarkEvent(
                GridSaveInfo.getEditType(callback.hostActivity, AppConfig.mode),
                CodeType.Premium.code,
                watermarkNumLogo = normalWatermarkCount,
                watermarkNumName = nameWatermarkCount,
                watermarkNumSocial = sequenceSocialWatermarkCount,
                typeSocial = simpleSocialWatermarkFlag,
                socialname = normalWatermarkExtend
            ).report()
        }
    }
}
