/*
 * Holds the photo editor's item helpers: it duplicates items under count limits, builds watermark
 * items (name, social, logo and resource) from a WatermarkInfo and a saved attribute object, and
 * turns live items back into WaterMarkSaveItem records for WatermarkRepository. Restoring runs
 * through loadWatermarkDataItems or addWatermarkDataItems, which filter records for non-premium
 * users and then pick addNameWatermark, addSocialWatermark, addImageWatermark or addAlphaWatermark
 * by style. Each of those paths ends in addItemSafely, which enforces maxItemCount. Saving runs
 * the other way: saveWatermarkDataItems first copies each item's offset, rotation and scale into
 * its attribute object through saveItemAttribs, and only then records it. Other helpers dump text
 * items and bitmaps to files, deep-copy Parcelables and apply first-run background defaults behind
 * a preference-backed flag.
 */
@file:JvmName("BaseItemUtils")

package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.bravonex.app.R
import com.bravonex.app.prefs.PreferenceDelegate
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.release.BaseItem.ItemListener
import com.bravonex.app.release.draft.DraftErrorManager
import com.bravonex.app.release.text.ImageTextItem
import com.bravonex.app.release.text.TextTemplateViewModel
import com.bravonex.app.watermark.contract.WaterMarkContract
import com.bravonex.app.watermark.config.ItemIds
import com.bravonex.app.watermark.config.ItemType as WatermarkItemType
import com.bravonex.app.watermark.config.ResourceItem
import com.bravonex.app.watermark.createTextItem
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkOriginalItem
import com.bravonex.app.watermark.model.WaterMarkSaveItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.app.watermark.repo.WatermarkRepository
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.isNotNull
import com.bravonex.baselib.watermark.WatermarkInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Limit on the total count reported for ItemType.ItemTypes. addItemToContainer checks it for
 * ReloadListener copies, and addItemSafely checks it for every watermark add.
 */
val maxItemCount = 50
/**
 * Limit on the count reported for ItemType.TextType. Duplicating an ImageTextItem or a TextItem is
 * refused once this many text items exist.
 */
private val MAX_TEXT_ITEMS = 15

/**
 * Stored through PreferenceDelegate under SingleModeSettings with a default of true.
 * setupDefaultBackground reads it and then sets it to false, so only the first call ever made can
 * apply the background defaults.
 */
private var firstTimeToBiznySingleMode by PreferenceDelegate(
    SingleModeSettings::class.java,
    Boolean::class.java,
    true
)

/**
 * ImageTextItem is tested before ReloadListener, so an ImageTextItem gives false even if it also
 * implements ReloadListener. Reordering the branches would change that result.
 */
fun isTextLikeItem(item: BaseItem): Boolean {
    if (item is ImageTextItem) {
        return false
    } else if (item is ReloadListener) {
        return true
    } else {
        return false
    }
}

/**
 * Adds a duplicate, not the item passed in. The copy is shifted by 20 on each axis, added, brought
 * to the front and, if asked, made the only selected item. The result is Added, LimitReached, or
 * NotHandled when the item matches none of the three branches; in that last case nothing is added.
 */
fun addItemToContainer(
    item: BaseItem,
    baseItemType: ItemType,
    photoViewContainer: EditorCallback,
    selectAfterAdd: Boolean
): ItemOperationResult {
    var result: ItemOperationResult = ItemOperationResult.NotHandled
    var copyItem: BaseItem? = null

    // The branches are tested in order: ImageTextItem, then ReloadListener, then TextItem. An item
    // matching several of them takes the first.
    if (item is ImageTextItem) {
        val itemCount = photoViewContainer.editorController.getItemsCount(com.bravonex.app.release.ItemType.TextType)
        // The test is strictly less-than. With 14 text items present a copy is made; with 15 the
        // copy is refused.
        if (itemCount < MAX_TEXT_ITEMS) {
            // getContext()!! throws when the item has no context.
            copyItem = item.duplicate(item.getContext()!!)
            item.addListener(copyItem as ItemListener)
            item.removeListener(copyItem)
            result = ItemOperationResult.Added
        } else {
            result = ItemOperationResult.LimitReached(maxItemCount)
        }
    } else if (item is ReloadListener) {
        // This count covers all items, not only text. For example, 49 items still allow a copy,
        // while 50 give LimitReached(50).
        val totalItemCount = photoViewContainer.editorController.getItemsCount(com.bravonex.app.release.ItemType.ItemTypes)
        val limit = maxItemCount
        if (totalItemCount >= limit) {
            result = ItemOperationResult.LimitReached(limit)
        } else {
            copyItem = item.duplicate(item.getContext()!!)
            // For name watermarks, the original's textItem is set to the new copy, and syncFrom is
            // then called on the original with that copy.
            if (item is WaterMarkNameItem && copyItem is WaterMarkNameItem) {
                item.textItem = copyItem as TextItem
                item.syncFrom(copyItem as TextItem)
            }
            result = ItemOperationResult.Added
        }
    } else if (item is TextItem) {
        val itemCount = photoViewContainer.editorController.getItemsCount(com.bravonex.app.release.ItemType.TextType)
        if (itemCount < MAX_TEXT_ITEMS) {
            // A plain TextItem is copied with cloneItem instead of duplicate. The original is then
            // linked to the clone and synced from it, as in the name-watermark branch.
            copyItem = item.cloneItem(item.getContext()!!)
            item.textItem = copyItem as TextItem
            item.syncFrom(copyItem as TextItem)
            result = ItemOperationResult.Added
        } else {
            result = ItemOperationResult.LimitReached(maxItemCount)
        }
    }

    val controller = photoViewContainer.editorController
    // copyItem stays null when a limit was hit or no branch matched. In that case only the result
    // is returned and the editor is left untouched.
    if (controller != null && copyItem != null) {
        if (selectAfterAdd) {
            controller.clearSelectedStatus()
            copyItem.setSelected(true)
        }
        // The fixed offset of 20, 20 keeps the copy from being drawn exactly over its source.
        copyItem.moveBy(20f, 20f)
        controller.addItem(copyItem)
        controller.bringItemToFront(copyItem)
    }
    return result
}

/**
 * This is the shared last step of every watermark add path in this file. A null item, container or
 * controller makes it return silently. Reaching maxItemCount shows a toast instead of adding.
 * Otherwise the item is added, brought to the front and given the requested selection state.
 */
private fun addItemSafely(
    item: BaseItem?,
    context: Context,
    viewModel: WaterMarkViewModel?,
    container: EditorCallback?,
    selectAfterAdd: Boolean
) {
    if (item == null || container == null) {
        return
    }
    val controller = container.editorController
    if (controller == null) {
        return
    }
    // The test is greater-or-equal. With 50 items already present the toast is shown and the item
    // is dropped.
    if (controller.getItemsCount(com.bravonex.app.release.ItemType.ItemTypes) >= maxItemCount) {
        Toast.makeText(context, R.string.watermark_max_limit, Toast.LENGTH_SHORT).show()
    } else {
        controller.addItem(item)
        controller.bringItemToFront(item)
        // Selection is set only after the add. Every caller in this file passes false.
        item.setSelected(selectAfterAdd)
    }
}

/**
 * Builds a watermark item but does not add it. Image2 produces a WaterMarkLogoItem loaded from
 * imagePath, with selectAfter passed only to setImagePath. Resource and every other type produce a
 * WaterMarkOriginalItem. The parent size is taken from the editor's layout params before
 * applyWatermarkFull runs.
 */
fun createWatermarkItem(
    item: WatermarkInfo,
    type: WatermarkItemType,
    imagePath: String,
    container: EditorCallback,
    baseItemAttrib: WatermarkAttrib? = null,
    selectAfter: Boolean = false
): WatermarkItem {
    val id: Int
    val originItem: WatermarkItem
    // The Resource branch and the else branch build the same kind of item; only Image2 differs.
    if (type == WatermarkItemType.Resource) {
        id = item.id
        originItem = WaterMarkOriginalItem(TheApplication.getAppContext())
        originItem.setInfo(item)
    } else if (type == WatermarkItemType.Image2) {
        id = item.id
        val logoItem = WaterMarkLogoItem(TheApplication.getAppContext())
        logoItem.setImagePath(imagePath, selectAfter)
        originItem = logoItem
        originItem.setInfo(item)
    } else {
        id = item.id
        originItem = WaterMarkOriginalItem(TheApplication.getAppContext())
        originItem.setInfo(item)
    }

    originItem.parentWidth = container.editorController.layoutParams.width //设置视图的宽度
    originItem.parentHeight = container.editorController.layoutParams.height //设置视图的高度
    originItem.applyWatermarkFull(
        true, id, baseItemAttrib, null, null
    )

    return originItem
}

/**
 * Skips the add only when there is no container; a null item is dropped later inside
 * addItemSafely.
 */
private fun addNameItemToContainer(
    item: WaterMarkNameItem?,
    context: Context,
    vm: WaterMarkViewModel?,
    container: EditorCallback?
) {
    if (container != null) {
        addItemSafely(item, context, vm, container, false)
    }
}

/**
 * Returns null when the context or the container is missing. The info is copied with its two image
 * ids set to 0, keeping id and scale. The steps run in order: default font, text, bitmap size from
 * the measured text, then layout and bounds refresh. Finally anchorX is set to the layout width.
 */
private fun createNameItem(
    info: WatermarkInfo,
    context: Context?,
    name: String,
    vm: WaterMarkViewModel?,
    container: EditorCallback?
): WaterMarkNameItem? {
    if (context == null) {
        return null
    }
    // The name item wraps a fresh WatermarkItem built on the same context.
    val item: WaterMarkNameItem = WaterMarkNameItem(context, WatermarkItem(context))
    item.setWatermarkInfo(WatermarkInfo(info.id, 0, 0, info.scale))
    if (container == null) {
        return null
    }
    item.parentWidth = container.editorController.layoutParams.width
    item.parentHeight = container.editorController.layoutParams.height
    item.setFont(Typeface.DEFAULT, true, "system_default")
    item.updateText(name)
    // The size comes from the measured text, so this call has to follow updateText.
    item.setBitmapSize(item.getTextWidth(), item.getTextHeight())
    item.refreshLayout()
    item.refreshBounds()
    item.anchorX = item.getLayoutWidth()
    return item
}

/**
 * Casting attrib to AlphaItemAttrib throws if attrib is null or of another type, so callers must
 * pass an alpha attribute. Here selectAfter only controls placement; the item itself is added
 * unselected.
 */
private fun addAlphaWatermark(
    info: WatermarkInfo,
    context: Context,
    name: String,
    attrib: WatermarkAttrib?,
    vm: WaterMarkViewModel?,
    container: EditorCallback?,
    selectAfter: Boolean = false
) {
    if (container == null) {
        return
    }
    val alphaItemAttrib = attrib as AlphaItemAttrib
    val item = createWatermarkItem(
        info, WatermarkItemType.Resource, "", container, alphaItemAttrib
    )
    // Only the default watermark in loadWatermarkDataItems passes true, which moves that item to
    // the bottom-right corner.
    if ((selectAfter)) {
        item.layoutBottomRight()
    }
    // When the item's listener attribute is an AlphaItemAttrib and a view model is present, the
    // attribute is registered with the view model under the watermark id and the Resource type
    // value.
    val itemAttrib = item.listener
    if ((itemAttrib != null && itemAttrib is AlphaItemAttrib) && vm != null) {
        vm.setWaterMarkItemAlphaSaverClient(info.id, WatermarkItemType.Resource.value, itemAttrib)
    }
    addItemSafely(item, context, vm, container, false)
}

/**
 * A thin wrapper that returns early without a container and otherwise defers to addItemSafely.
 */
private fun addSocialItemToContainer(
    context: Context,
    item: WaterMarkSocialItem?,
    vm: WaterMarkViewModel?,
    container: EditorCallback?
) {
    if (container == null) {
        return
    }
    addItemSafely(item, context, vm, container, false)
}

/**
 * Returns null without a container or context. The social item wraps an empty text item sized to
 * the editor. It takes its icon from info.imgId and gets its own WatermarkInfo built from info's
 * id, thumbnail id, image id and scale.
 */
private fun createSocialItem(
    info: WatermarkInfo,
    context: Context?,
    vm: WaterMarkViewModel?,
    container: EditorCallback?
): WaterMarkSocialItem? {
    if (container == null || context == null) {
        return null
    }
    val width = container.editorController.layoutParams.width
    // The created text item is cast to EditableTextItem, and this throws if it is not one.
    val textItem = createTextItem(context, "", width, container.editorController.layoutParams.height)
    val item: WaterMarkSocialItem = WaterMarkSocialItem(
        context,
        textItem as EditableTextItem
    )
    item.iconResId = info.imgId
    item.setInfo(WatermarkInfo(info.id, info.thumbnailId, info.imgId, info.scale))
    item.parentWidth = container.editorController.layoutParams.width
    item.parentHeight = container.editorController.layoutParams.height
    return item
}

/**
 * The steps run in order: create the item, set its text, set alpha from the attribute, apply the
 * attribute, then call applyWatermarkFull with a Gson round-trip copy. The copy is a separate
 * TextAttrib instance, so the watermark state does not share the caller's object. The item is
 * registered under the Animation2 type before it is added.
 */
fun addSocialWatermark(
    item: WatermarkInfo,
    context: Context,
    name: String,
    baseItemAttrib: WatermarkAttrib,
    waterMarkViewModel: WaterMarkViewModel,
    photoViewContainer: EditorCallback
) {
    val socialItem: WaterMarkSocialItem? = createSocialItem(item, context, waterMarkViewModel, photoViewContainer)
    if (socialItem == null) {
        return
    }
    socialItem.customText = name
    socialItem.updateText(socialItem.customText)
    // Throws unless baseItemAttrib is a TextAttrib.
    val textAttrib = baseItemAttrib as TextAttrib
    socialItem.setAlpha(textAttrib.alphaValue)
    socialItem.applyAttrib(context, textAttrib, false, false, true)
    val id = item.id
    val gson = Gson()
    // toJson followed by fromJson builds a new TextAttrib holding only the fields Gson serializes.
    val result = gson.fromJson(gson.toJson(textAttrib), TextAttrib::class.java)
    socialItem.applyWatermarkFull(true, id, result, null, null)
    socialItem.textStyle = waterMarkViewModel as WaterMarkContract
    // Registers socialItem.textAttrib as it stands after applyAttrib, not the attribute object
    // passed in.
    waterMarkViewModel.setWaterMarkItemSaverClient(item.id, WatermarkItemType.Animation2.value, socialItem.textAttrib)
    addSocialItemToContainer(context, socialItem, waterMarkViewModel, photoViewContainer)
}

/**
 * Returns early when info or container is null. The attribute must be an AlphaItemAttrib, or the
 * cast throws. The Gson copy is read back as the base WatermarkAttrib type, so it keeps only the
 * fields that type declares. That copy goes into createWatermarkItem, while alpha is taken from
 * the original attribute.
 */
private fun addImageWatermark(
    info: WatermarkInfo?,
    context: Context,
    imagePath: String,
    attrib: WatermarkAttrib?,
    vm: WaterMarkViewModel?,
    container: EditorCallback?
) {
    if (info == null || container == null) {
        return
    }
    val alphaItemAttrib = attrib as AlphaItemAttrib
    val gson = Gson()
    val result = gson.fromJson(gson.toJson(alphaItemAttrib), WatermarkAttrib::class.java)
    val item = createWatermarkItem(
        info, WatermarkItemType.Image2, imagePath, container, result, false
    )
    // Registered only when the item exposes an AlphaItemAttrib listener and a view model exists,
    // under the Image2 type value.
    val itemAttrib = item.listener
    if ((itemAttrib != null && itemAttrib is AlphaItemAttrib) && vm != null) {
        vm.setWaterMarkItemAlphaSaverClient(info.id, WatermarkItemType.Image2.value, itemAttrib)
    }

    item.alpha = alphaItemAttrib.alphaValue
    addItemSafely(item, context, vm, container, false)
}


/**
 * The caller's TextAttrib is registered with the view model under the Frame type before any text
 * is set. The item then gets its text, has its layout updated, is centred for ItemIds.specialId,
 * and takes a Gson copy of the attribute. createNameItem returning null ends the call with nothing
 * registered.
 */
fun addNameWatermark(
    item: WatermarkInfo,
    context: Context,
    name: String,
    baseItemAttrib: WatermarkAttrib,
    waterMarkViewModel: WaterMarkViewModel,
    photoViewContainer: EditorCallback
) {
    val nameItem: WaterMarkNameItem? = createNameItem(item, context, name, waterMarkViewModel, photoViewContainer)
    if (nameItem == null) {
        return
    }
    val textAttrib = baseItemAttrib as TextAttrib
    waterMarkViewModel.setWaterMarkItemSaverClient(item.id, WatermarkItemType.Frame.value, textAttrib)
    nameItem.watermarkText = name
    nameItem.applyText(name)
    nameItem.updateLayout()
    if ((item.id == ItemIds.specialId)) {
        nameItem.setAlignment(Layout.Alignment.ALIGN_CENTER)
    }

    val gson = Gson()
    val json = gson.toJson(textAttrib)
    val result = gson.fromJson(json, TextAttrib::class.java)
    // Gson's fromJson can return null, for example for the JSON text "null", so the attribute is
    // applied only when the copy exists.
    if (result != null) {
        nameItem.applyAttrib(context, result, true, false, true)
    }
    addNameItemToContainer(nameItem, context, waterMarkViewModel, photoViewContainer)
}

/**
 * 从保存的数据添加水印
 */
fun addWatermarkDataItems(
    context: Context,
    waterMarkViewModel: WaterMarkViewModel,
    photoViewContainer: EditorCallback,
    items: List<WaterMarkSaveItem>
) {
    // An empty list returns before the premium status is queried.
    if (items.isEmpty()) {
        return
    }

    // Premium status is read once for the whole loop.
    val isPremiumUser = IabUtils.isPremiumUser()
    for (saveItem in items) {
        // For non-premium users, three rules apply: Animation2 needs an id allowed by
        // isSocialIdAllowed; Frame needs legacyDefaultId or specialId; Image2 needs alpha enabled
        // and the id 5000. Each record that fails a rule reports error 1 to DraftErrorManager and
        // is skipped.
        if (!isPremiumUser) {
            // non-premium users do not get premium watermarks back
            if (saveItem.style == WatermarkItemType.Animation2
                && !WatermarkRepository.isSocialIdAllowed(saveItem.watermarkId)
            ) {
                DraftErrorManager.reportError(1)
                continue
            }
            if (saveItem.style == WatermarkItemType.Frame
                && saveItem.watermarkId != ItemIds.legacyDefaultId
                && saveItem.watermarkId != ItemIds.specialId
            ) {
                DraftErrorManager.reportError(1)
                continue
            }
            if (saveItem.style == WatermarkItemType.Image2
                && (!WatermarkRepository.isAlphaEnabled() || saveItem.watermarkId != 5000)
            ) {
                DraftErrorManager.reportError(1)
                continue
            }
        }
        // Unknown is restored like Frame. A record missing info or attrib, or with any other
        // style, matches no branch and is dropped without a report.
        if ((saveItem.style == WatermarkItemType.Frame || saveItem.style == WatermarkItemType.Unknown)
            && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))
        ) {
            addNameWatermark(saveItem.info!!, context, saveItem.itemName, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if (saveItem.style == WatermarkItemType.Animation2 && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))) {
            // The saved info is changed in place: imgId is replaced by getRedId of the first
            // social item whose id matches. With no match, the stored imgId is kept.
            val topItem: WatermarkInfo = saveItem.info!!
            for (socialItem in WatermarkRepository.getSocialItems()) {
                if (socialItem.getId() == saveItem.watermarkId) {
                    topItem.imgId = socialItem.getRedId()
                    break
                }
            }

            addSocialWatermark(topItem, context, saveItem.itemName, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if (saveItem.style == WatermarkItemType.Image2 && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))) {
            addImageWatermark(saveItem.info!!, context, saveItem.imagePath, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if (saveItem.style == WatermarkItemType.Resource && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))) {
            val item: WatermarkInfo = saveItem.info!!

            // Only ResourceItem entries count here; a config item with the matching id but another
            // class is passed over.
            for (configItem in WatermarkRepository.getWatermarkItems()) {
                if (configItem.getId() == saveItem.watermarkId && configItem is ResourceItem) {
                    item.imgId = configItem.getRedId()
                    break
                }
            }
            addAlphaWatermark(item, context, saveItem.itemName, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        }
    }
}

/**
 * Performs the same restore as addWatermarkDataItems, but reads the records from
 * WatermarkRepository and reports nothing for skipped ones. With no stored records and a
 * non-premium user, it adds one default watermark from currentWatermarkInfo with a fresh
 * AlphaItemAttrib, placed bottom right, and returns null. Otherwise it returns every loaded
 * record, skipped ones included.
 */
fun loadWatermarkDataItems(
    context: Context,
    waterMarkViewModel: WaterMarkViewModel,
    photoViewContainer: EditorCallback
): List<WaterMarkSaveItem>? {
    // A null result from loadSavedItems is treated as an empty list.
    val items = WatermarkRepository.loadSavedItems() ?: arrayListOf()
    // A premium user with no records falls through; the loop does nothing and an empty list is
    // returned.
    if (items.size == 0 && !IabUtils.isPremiumUser()) {
        addAlphaWatermark(
            WatermarkRepository.currentWatermarkInfo(), context, "", AlphaItemAttrib(),
            waterMarkViewModel, photoViewContainer, true
        )
        return null
    }
    val isPremiumUser = IabUtils.isPremiumUser()
    for (saveItem in items) {
        // non-premium users skip premium watermarks
        if (!isPremiumUser && (saveItem.style == WatermarkItemType.Animation2
                    && !WatermarkRepository.isSocialIdAllowed(saveItem.watermarkId)
                    || saveItem.style == WatermarkItemType.Frame
                    && saveItem.watermarkId != ItemIds.legacyDefaultId
                    && saveItem.watermarkId != ItemIds.specialId
                    || saveItem.style == WatermarkItemType.Image2
                    && (!WatermarkRepository.isAlphaEnabled() || saveItem.watermarkId != 5000))
        ) {
            // Because && binds tighter than ||, each style's conditions group as in the three
            // checks of addWatermarkDataItems. Matching any of them skips the record.
            continue
        }
        if ((saveItem.style == WatermarkItemType.Frame || saveItem.style == WatermarkItemType.Unknown)
            && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))
        ) {
            addNameWatermark(saveItem.info!!, context, saveItem.itemName, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if (saveItem.style == WatermarkItemType.Animation2 && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))) {
            val topItem: WatermarkInfo = saveItem.info!!
            for (socialItem in WatermarkRepository.getSocialItems()) {
                if (socialItem.getId() == saveItem.watermarkId) {
                    topItem.imgId = socialItem.getRedId()
                    break
                }
            }

            addSocialWatermark(topItem, context, saveItem.itemName, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if (saveItem.style == WatermarkItemType.Image2 && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))) {
            addImageWatermark(saveItem.info!!, context, saveItem.imagePath, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if (saveItem.style == WatermarkItemType.Resource && (isNotNull(saveItem.info) && isNotNull(saveItem.attrib))) {
            val item: WatermarkInfo = saveItem.info!!

            for (configItem in WatermarkRepository.getWatermarkItems()) {
                if (configItem.getId() == saveItem.watermarkId && configItem is ResourceItem) {
                    item.imgId = configItem.getRedId()
                    break
                }
            }
            addAlphaWatermark(item, context, saveItem.itemName, saveItem.attrib!!, waterMarkViewModel, photoViewContainer)
        }
    }
    return items
}

/**
 * Rebuilds the whole saved list from the current items and hands it to WatermarkRepository; a null
 * list saves an empty one. The type checks run in order: name, then social, then logo, then any
 * other WatermarkItem. Items of other classes are not recorded. Logo records also carry the image
 * path and full size.
 */
fun saveWatermarkDataItems(list: List<BaseItem>?) {
    var name_item: WaterMarkNameItem?
    var social_item: WaterMarkSocialItem?
    var logo_item: WaterMarkLogoItem?
    val items: ArrayList<WaterMarkSaveItem> = ArrayList<WaterMarkSaveItem>()
    if (list != null) {
        for (it in list) {
            // Runs before any attribute is captured, so each record holds the item's current
            // position, rotation and scale.
            saveItemAttribs(it)

            if (it is WaterMarkNameItem) {
                name_item = it
                val name_attrib = name_item.textAttrib
                // The attribute is marked as saved before it goes into the record.
                name_attrib.isSaved = true
                items.add(
                    WaterMarkSaveItem(
                        name_item.watermarkMode,
                        name_item.watermarkText,
                        name_item.watermarkInfo,
                        name_attrib
                    )
                )
            } else if (it is WaterMarkSocialItem) {
                social_item = it
                val social_attrib = social_item.textAttrib
                social_attrib.isSaved = true
                items.add(
                    WaterMarkSaveItem(
                        social_item.watermarkType,
                        social_item.customText,
                        social_item.getInfoValue(),
                        social_attrib
                    )
                )
            } else if (it is WaterMarkLogoItem) {
                logo_item = it
                val logo_attrib = logo_item.listener
                // A logo item without a listener attribute is left out of the saved list.
                if (logo_attrib != null) {
                    logo_attrib.isSaved = true
                    items.add(
                        WaterMarkSaveItem(
                            logo_item.watermarkType,
                            "",
                            logo_item.getInfoValue(),
                            logo_attrib,
                            logo_item.getImagePath(),
                            logo_item.getFullSize()
                        )
                    )
                }
            } else {
                if (it is WatermarkItem) {
                    val other_item: WatermarkItem = it
                    val other_attrib = other_item.listener
                    // The same rule applies to other watermark items: with no listener attribute,
                    // nothing is recorded.
                    if (other_attrib != null) {
                        other_attrib.isSaved = true
                        items.add(
                            WaterMarkSaveItem(
                                other_item.watermarkType,
                                "",
                                other_item.getInfoValue(),
                                other_attrib
                            )
                        )
                    }
                }
            }
        }
    }

    // Called even when the list is empty, so the stored list is replaced with an empty one.
    WatermarkRepository.saveWatermarkItems(items)
}

/**
 * A null attribute is ignored. The item's offsetX and offsetY go into positionX and positionY,
 * together with rotation and scale.
 */
fun copyItemAttribs(item: BaseItem, attrib: WatermarkAttrib?) {
    if (attrib != null) {
        attrib.positionX = item.offsetX
        attrib.positionY = item.offsetY
        attrib.rotation = item.rotation
        attrib.scale = item.scale
    }
}

/**
 * Name and social items copy into textAttrib; logo and original items copy into listener. Any
 * other item is left unchanged.
 */
fun saveItemAttribs(item: BaseItem) {
    if (item is WaterMarkSocialItem) {
        copyItemAttribs(item, item.textAttrib)
    } else if (item is WaterMarkNameItem) {
        copyItemAttribs(item, item.textAttrib)
    } else if (item is WaterMarkLogoItem) {
        copyItemAttribs(item, item.listener)
    } else if (item is WaterMarkOriginalItem) {
        copyItemAttribs(item, item.listener)
    }
}

/**
 * Creates the folder, then writes the bitmap as PNG, where the quality value of 100 has no effect.
 * It returns true after writing and false when an IOException occurs, including when the file
 * cannot be opened.
 */
fun saveBitmap(bitmap: Bitmap, filePath: String, fileName: String): Boolean {
    try {
        try {
            File(filePath).mkdirs()
        } catch (e: Exception) {
            // a missing folder shows up when the stream is opened
        }
        // use closes the stream even if compress throws.
        FileOutputStream("$filePath/$fileName").use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        return true
    } catch (e: IOException) {
        e.printStackTrace()
        return false
    }
}

/**
 * Writes two files that share a base name: the text with newlines turned into underscores, plus
 * the current millisecond time. For example, "Hi\nthere" at 12345 gives Hi_there_12345.txt,
 * holding pretty-printed textAttrib JSON, and Hi_there_12345.png. Null or empty text writes
 * nothing.
 */
fun saveTextItemToFile(item: TextItem, path: String) {
    System.currentTimeMillis().toString()
    val text: CharSequence? = item.getText()
    if (!text.isNullOrEmpty()) {
        val content: String = item.getText()
        // The current text is stored in textAttrib before serializing, so the JSON carries it.
        item.textAttrib.text = content
        val time = System.currentTimeMillis().toString()
        val fileName = content.replace("\n", "_")
        val jsons: String = GsonBuilder().setPrettyPrinting().create().toJson(item.textAttrib)
        val file = File("$path/${fileName}_$time.txt")
        file.writeText(jsons)
        // The bitmap takes the item's canvas size, so the clone is drawn into a bitmap of that
        // width and height.
        val bitmap = Bitmap.createBitmap(item.getCanvasWidth(), item.getCanvasHeight(), Bitmap.Config.ARGB_8888)!!
        val canvas = Canvas(bitmap)
        // render an untransformed copy of the item
        val clone: TextItem = item.cloneItem(TheApplication.getAppContext())
        // The clone is moved back by its own offset, its rotation is undone by a relative turn and
        // then set to 0, and its scale is set to 1. Layout and bounds are refreshed before
        // drawing.
        clone.moveBy(-clone.offsetX, -clone.offsetY)
        clone.rotateBy(-clone.rotation)
        clone.rotateTo(0.0f, false)
        clone.scaleTo(1.0f, false)
        clone.refreshLayout()
        clone.refreshBounds()
        clone.draw(canvas)
        saveBitmap(bitmap, path, "${fileName}_$time.png")
    }
}

/**
 * Starts the work on GlobalScope and returns at once, so the items are read off the caller's
 * thread. Name watermarks and anything that is not a TextItem are skipped. Each text item with
 * text has its style, geometry and layout copied into textAttrib and is stored as a recent item
 * through TextTemplateViewModel.
 */
fun saveTextItemAttribs(items: List<BaseItem>) {
    GlobalScope.launch {
        for (baseItem in items) {
            if (baseItem is WaterMarkNameItem || baseItem !is TextItem) {
                continue
            }
            val text: CharSequence? = baseItem.getText()
            if (!text.isNullOrEmpty()) {
                baseItem.textAttrib.text = baseItem.getText()
                baseItem.textAttrib.fontName = baseItem.fontName
                baseItem.textAttrib.fontStyle = baseItem.fontStyle
                baseItem.textAttrib.textColor = baseItem.textColor
                baseItem.textAttrib.opacity = baseItem.opacity
                baseItem.textAttrib.lineSpacing = baseItem.lineSpacing
                baseItem.textAttrib.letterSpacing = baseItem.letterSpacing
                baseItem.textAttrib.shadowDx = baseItem.shadowDx
                baseItem.textAttrib.shadowDy = baseItem.shadowDy
                baseItem.textAttrib.shadowRadius = baseItem.shadowRadius
                baseItem.textAttrib.offsetX = baseItem.offsetX
                baseItem.textAttrib.offsetY = baseItem.offsetY
                baseItem.textAttrib.strokeWidth = baseItem.strokeWidth
                baseItem.textAttrib.strokeColor = baseItem.strokeColor
                baseItem.textAttrib.shadowColor = baseItem.shadowColor
                baseItem.textAttrib.shadowOpacity = baseItem.shadowOpacity
                baseItem.textAttrib.borderColor = baseItem.borderColor
                baseItem.textAttrib.backgroundColor = baseItem.backgroundColor
                baseItem.textAttrib.backgroundOpacity = baseItem.backgroundOpacity
                baseItem.textAttrib.spacing = baseItem.spacing
                baseItem.textAttrib.cornerRadius = baseItem.cornerRadius
                baseItem.textAttrib.tiltAngle = baseItem.tiltAngle
                baseItem.textAttrib.fontPath = baseItem.fontPath
                baseItem.textAttrib.textSize = baseItem.textSizeValue
                // A ratio of text size to text width: for example, size 48 at width 240 gives 0.2.
                baseItem.textAttrib.textSizeScaled = baseItem.textSizeValue / baseItem.getTextWidth()
                baseItem.textAttrib.boxWidth = baseItem.boxWidth
                baseItem.textAttrib.boxHeight = baseItem.boxHeight
                // Alignment is stored as a number: center gives 2, opposite gives 3, and normal or
                // anything else gives 1.
                baseItem.textAttrib.alignType = when (baseItem.align) {
                    Layout.Alignment.ALIGN_CENTER -> 2
                    Layout.Alignment.ALIGN_OPPOSITE -> 3
                    else -> 1
                }
                baseItem.textAttrib.maxLines = baseItem.maxLines
                baseItem.textAttrib.positionX = baseItem.offsetX
                baseItem.textAttrib.positionY = baseItem.offsetY
                baseItem.textAttrib.rotation = baseItem.rotation
                baseItem.textAttrib.scale = baseItem.scale
                baseItem.textAttrib.textRotation = baseItem.getTextRotation()
                baseItem.textAttrib.lineHeight = baseItem.lineHeight
                baseItem.textAttrib.lineSpacingMultiplier = baseItem.lineSpacingMultiplier
                TextTemplateViewModel.setRecentTextItem(baseItem.getText(), baseItem.textAttrib)
            }
            // debug dump of text items when the marker file exists
            val dir = Environment.getExternalStorageDirectory().absolutePath + "/tempftp"
            // The marker-file check runs for each item that passes the type filter, even one with
            // empty text; saveTextItemToFile then writes nothing for that item.
            if (File("$dir/debugSaveTextHistory").exists()) {
                saveTextItemToFile(baseItem, dir)
            }
        }
    }
}

/**
 * Deep-copies a Parcelable by writing it into a fresh Parcel and reading it back with the input
 * class's loader. The cast to T is unchecked, so asking for the wrong type fails where the result
 * is used. The Parcel is recycled in finally.
 */
@Suppress("UNCHECKED_CAST")
fun <T> copyParcelable(input: Parcelable): T {
    var parcel: Parcel? = null
    try {
        parcel = Parcel.obtain()
        parcel!!.writeParcelable(input, 0)
        // Rewinds the Parcel so the read starts at the written data rather than at its end.
        parcel.setDataPosition(0)
        return parcel.readParcelable<Parcelable>(input.javaClass.classLoader) as T
    } finally {
        parcel!!.recycle()
    }
}

/**
 * The defaults are applied only when alpha is enabled and the flag is still true. The flag is
 * cleared either way, so a first call made while alpha is disabled means the defaults are never
 * applied.
 */
fun setupDefaultBackground() {
    val isEnabled = WatermarkRepository.isAlphaEnabled()
    if (isEnabled && firstTimeToBiznySingleMode) {
        ImageContainer.getInstance().setIsNoBg(false)  // 默认使用背景
        ImageContainer.getInstance().setBgType(2)
        ImageContainer.getInstance().setBackgroundId(4)
    }
    firstTimeToBiznySingleMode = false
}

/** Releases the edited items (their listeners and bitmaps) once a save is done with them. */
fun clearItems(items: List<*>) {
    // Entries that are null or not BaseItem are skipped by the safe cast.
    for (item in items) {
        (item as? BaseItem)?.recycleBitmap()
    }
}
