/*
 * Holds the logo, text-name and social watermark item lists and stores their per-item attributes
 * through WatermarkRepository. Reading logoItems, nameItems or socialItems reloads a list and
 * caches it in mItemsByType. The update methods and the save methods then work on that cached
 * list. Attribute saves are not written straight away: a save callback launches a coroutine that
 * sends an event into eventChannel, and the single consumer started in init writes it to the
 * repository. The companion writes bitmaps as PNG files into a logo folder under the image
 * library's storage path.
 */
package com.bravonex.app.watermark.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.watermark.contract.WaterMarkContract
import com.bravonex.app.watermark.config.ItemBase
import com.bravonex.app.watermark.config.ItemType
import com.bravonex.app.watermark.config.ImageItem as WaterMarkLogoListItem
import com.bravonex.app.watermark.config.TemplateItem as WaterMarkSocialListItem
import com.bravonex.app.watermark.config.CustomItem as WaterMarkTextNameListItem
import com.bravonex.app.watermark.config.WatermarkNames
import com.bravonex.app.watermark.repo.WatermarkRepository
import com.bravonex.baselib.common.TheApplication
import com.bravonex.imagelib.ImageLibConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
class WaterMarkViewModel : ViewModel(), WaterMarkContract, CoroutineScope by MainScope() {

    /**
     * Keeps the last list loaded or saved for each type: Image2 for logos, Frame for text names,
     * Animation2 for social items. Until a getter or save method fills an entry, the matching
     * update method does nothing.
     */
    private val mItemsByType: HashMap<ItemType, ArrayList<out ItemBase>> = hashMapOf()

    /**
     * Built with default capacity, so each send suspends until monitorEvent receives it, and the
     * single consumer handles events one at a time.
     */
    private val eventChannel: Channel<Any> = Channel()

    val waterMarkItems: ArrayList<out ItemBase>
        get() = WatermarkRepository.getWatermarkItems()

    /**
     * These getters are not backed by a field, so each read goes to the repository again and
     * replaces the cached list.
     */
    val logoItems: ArrayList<WaterMarkLogoListItem>
        get() = loadLogoItems()

    val nameItems: ArrayList<WaterMarkTextNameListItem>
        get() = loadTextNameItems()

    val socialItems: ArrayList<WaterMarkSocialListItem>
        get() = loadSocialItems()

    init {
        monitorEvent()
    }

    private fun loadLogoItems(): ArrayList<WaterMarkLogoListItem> {
        // Non-premium users get loadLogoItems(true, ...) and premium users get false; both calls
        // pass a list holding 0.
        return (if (!IabUtils.isPremiumUser())
            WatermarkRepository.loadLogoItems(true, arrayListOf(0))
        else
            WatermarkRepository.loadLogoItems(false, arrayListOf(0))).also {
            mItemsByType[ItemType.Image2] = it as ArrayList<out ItemBase>
        }
    }

    private fun loadTextNameItems(): ArrayList<WaterMarkTextNameListItem> {
        return WatermarkRepository.loadNameItems().also {
            mItemsByType[ItemType.Frame] = it as ArrayList<out ItemBase>
        }
    }

    private fun loadSocialItems(): ArrayList<WaterMarkSocialListItem> {
        return WatermarkRepository.loadSocialItems().also {
            mItemsByType[ItemType.Animation2] = it as ArrayList<out ItemBase>
        }
    }

    fun saveLogoItems(items: ArrayList<WaterMarkLogoListItem>) {
        WatermarkRepository.saveLogoItems(items)
        mItemsByType[ItemType.Image2] = items as ArrayList<out ItemBase>
    }

    fun saveTextNameItems(items: ArrayList<WaterMarkTextNameListItem>) {
        WatermarkRepository.saveNameItems(items)
        mItemsByType[ItemType.Frame] = items as ArrayList<out ItemBase>
    }

    fun saveSocialItems(items: ArrayList<WaterMarkSocialListItem>) {
        WatermarkRepository.saveSocialItems(items)
        mItemsByType[ItemType.Animation2] = items as ArrayList<out ItemBase>
    }

    fun updateLogoItem(id: Int) {
        // Returns quietly when no logo list is cached yet or when id is not in it; if id appears
        // more than once, the last match is replaced.
        val logoItems = mItemsByType[ItemType.Image2] as ArrayList<WaterMarkLogoListItem>? ?: return

        val itemIndex = logoItems?.indexOfLast { it.getId() == id } ?: -1
        if (itemIndex < 0) {
            return
        }

        // Id 5100 is replaced by a new item with id 5101, and any other id by a new item with the
        // same id. The attribute reset below still uses the id that was passed in, so for 5100 it
        // resets 5100.
        when (id) {
            5100 -> {
                logoItems[itemIndex] = WaterMarkLogoListItem(5101)
            }
            else -> {
                logoItems[itemIndex] = WaterMarkLogoListItem(id)
            }
        }

        saveLogoItems(logoItems)
        syncLogoItem(id)
    }

    fun updateTextNameItem(id: Int) {
        val textNameItems = mItemsByType[ItemType.Frame] as ArrayList<WaterMarkTextNameListItem>? ?: return

        val itemIndex = textNameItems?.indexOfLast { it.getId() == id } ?: -1
        if (itemIndex < 0) {
            return
        }

        // The new item has empty strings and the flag false, and its scale is set to 0.03889 both
        // in the constructor and through setScale. After that the whole list is saved and the name
        // attribute for id is reset.
        textNameItems[itemIndex] = WaterMarkTextNameListItem(id, "", "", 0.03889f, false).apply {
            setScale(0.03889f)
        }
        saveTextNameItems(textNameItems)
        syncTextNameItem(id)
    }

    fun updateSocialItem(id: Int) {
        val socialItems = mItemsByType[ItemType.Animation2] as ArrayList<WaterMarkSocialListItem>? ?: return

        val itemIndex = socialItems?.indexOfLast { it.getId() == id } ?: -1
        if (itemIndex < 0) {
            return
        }

        // If the repository has no social item for id, the list is not changed, not saved and its
        // attribute is not reset.
        WatermarkRepository.findSocialItem(id)?.let {
            socialItems[itemIndex] = it
            saveSocialItems(socialItems)
            syncSocialItem(id)
        }
    }

    fun buildWaterMarkName(name: String, context: Context): String {
        // An empty name falls back to the localized default name string; both paths append
        // WatermarkNames.suffix.
        if (name.isEmpty())
            return context.resources.getString(R.string.watermark_yourname) + WatermarkNames.suffix

        // The name is inserted unchanged, so "Studio" becomes "Studio" followed by the suffix;
        // Locale.ENGLISH keeps the formatting independent of the device language.
        return String.format(Locale.ENGLISH, "%s" + WatermarkNames.suffix, name)
    }

    fun syncTextNameItem(textId: Int) {
        WatermarkRepository.resetNameAttrib(textId)
    }

    fun syncLogoItem(logoId: Int) {
        WatermarkRepository.resetLogoAttrib(logoId)
    }

    fun syncSocialItem(id: Int) {
        WatermarkRepository.resetSocialAttrib(id)
    }

    fun getTextAttrib(id: Int): TextAttrib {
        // When nothing is stored, a fresh default is returned but not saved, so changes to it
        // persist only through a saver client.
        return WatermarkRepository.getNameAttrib(id) ?: TextAttrib()
    }

    fun getLogoAlphaAttrib(id: Int): AlphaItemAttrib {
        return WatermarkRepository.getLogoAttrib(id) ?: AlphaItemAttrib()
    }

    fun getTextAlphaAttrib(id: Int): AlphaItemAttrib {
        // Reads the "original" attribute store, the same one that alpha events of type Resource
        // write to.
        return WatermarkRepository.getOriginalAttrib(id) ?: AlphaItemAttrib()
    }

    fun getSocialAttrib(id: Int): TextAttrib {
        return WatermarkRepository.getSocialAttrib(id) ?: TextAttrib()
    }

    override fun setWaterMarkItemSaverClient(id: Int, type: Int, attrib: TextAttrib) {
        // The repository write happens later: save's callback only queues an event, and
        // monitorEvent writes it after receiving it.
        attrib.save {
            launch {
                eventChannel.send(TextAttribSaverEvent(id, type, it as TextAttrib))
            }
        }
    }

    override fun setWaterMarkItemAlphaSaverClient(id: Int, type: Int, attrib: AlphaItemAttrib) {
        attrib.save {
            launch {
                eventChannel.send(AlphaAttribSaverEvent(id, type, it as AlphaItemAttrib))
            }
        }
    }

    /**
     * Returns a callback that queues a text save; it always casts to TextAttrib, so it is only
     * for text attributes.
     */
    fun getWaterMarkItemSaverClient(id: Int, type: Int): (attrib: WatermarkAttrib) -> Unit {
        return {
            launch {
                eventChannel.send(TextAttribSaverEvent(id, type, it as TextAttrib))
            }
            Unit
        }
    }

    /**
     * Cancelling the scope stops the consumer loop and any launched sends still waiting, so events
     * not yet received are dropped.
     */
    override fun onCleared() {
        super.onCleared()
        cancel()
    }

    /**
     * Sets isModifed to true before each write. Alpha events go to the original store for Resource
     * and to the logo store for Image2. Text events go to the name store for Frame and Unknown and
     * to the social store for Animation2. Events of any other type are received and ignored.
     */
    private fun monitorEvent() {
        launch {

            for (event in eventChannel) {
                if (event is AlphaAttribSaverEvent) {
                    event.attrib.isModifed = true
                    if (event.type == ItemType.Resource.value) {
                        WatermarkRepository.saveOriginalAttrib(event.id, event.attrib)
                    } else if (event.type == ItemType.Image2.value) {
                        WatermarkRepository.saveLogoAttrib(event.id, event.attrib)
                    }
                } else if (event is TextAttribSaverEvent) {
                    event.attrib.isModifed = true
                    when {
                        event.type == ItemType.Frame.value -> WatermarkRepository.saveNameAttrib(event.id, event.attrib)
                        event.type == ItemType.Animation2.value -> WatermarkRepository.saveSocialAttrib(event.id, event.attrib)
                        event.type == ItemType.Unknown.value -> WatermarkRepository.saveNameAttrib(event.id, event.attrib)
                    }
                }
            }

        }
    }

    data class TextAttribSaverEvent(val id: Int, val type: Int, val attrib: TextAttrib)

    data class AlphaAttribSaverEvent(val id: Int, val type: Int, val attrib: AlphaItemAttrib)

    companion object {
        /**
         * These paths are computed once, when the companion is first used, from the application
         * context.
         */
        private val baseDir = ImageLibConfig.getStoragePath(TheApplication.getAppContext())
        val logoDir = baseDir + ImageLibConfig.getSubFolderName() + "/logo/"
        val backgroundDir = baseDir + ImageLibConfig.getSubFolderName() + "/background/"

        /**
         * Writes logoDir + id + ".png" (id 7 gives ".../logo/7.png"), replacing any existing file.
         * It returns that path, or an empty string when opening or writing the file throws
         * IOException.
         */
        fun saveBitmap(id: Int, bitmap: Bitmap): String {
            val fileFullPath = "$logoDir$id.png"
            try {
                val dir = File(logoDir)
                dir.mkdirs()
            } catch (e: Exception) {
                // ignored; opening the file below reports a missing directory
            }

            try {
                // PNG is lossless, so the quality value 100 has no effect on the output; use
                // closes the stream even if compress throws.
                FileOutputStream(fileFullPath).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }

            return fileFullPath
        }
    }
}
