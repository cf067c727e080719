/*
 * Runs the text-editing flows for name, social and image watermark items on the MainScope the view
 * model delegates to. Each flow builds an editable text item, seeds it with the item's current
 * text, suspends until the container's editor completes, then reads the text back. A non-empty
 * result is written into the item, passed to the container's notifyEvent and sent on eventChannel.
 * An empty or null result leaves the text unchanged and emits nothing. onCleared cancels the
 * scope, ending any flow still waiting.
 */
package com.bravonex.app.watermark.viewmodel

import androidx.lifecycle.ViewModel
import com.bravonex.app.release.EditorCallback
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.release.text.ImageTextItem
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.app.watermark.config.ItemType
import com.bravonex.app.watermark.createTextItemFromView
import com.bravonex.app.watermark.mode.Mode
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.app.watermark.stripLineBreaks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class WaterMarkUIViewModel : ViewModel(), CoroutineScope by MainScope() {
    /**
     * Emits the mode or type, the item kind and the final text after each successful edit. The
     * channel is unbuffered, so trySend drops the event when no receiver is waiting.
     */
    val eventChannel = Channel<Triple<Int, ItemType, String>>()

    /**
     * Start the editor for the given name-type watermark
     * @param item The name watermark item
     */
    fun startNameItemTextEditor(
        item: WaterMarkNameItem,
        photoViewContainer: EditorCallback,
    ) {
        launch {
            // A null item ends the flow before the editor opens, so nothing is updated or emitted.
            val imageUpdaterText = createTextItemFromView(item.context, photoViewContainer)
                ?: return@launch
            imageUpdaterText.updateText(item.watermarkText)
            // Suspends until the editor's Deferred completes; the returned Mode is ignored and
            // only the text left in the item is used.
            awaitEditorResult(imageUpdaterText, photoViewContainer).await()

            // Line breaks are stripped before the emptiness check, so the check and the stored
            // value see the same text.
            val finalText = stripLineBreaks(imageUpdaterText.text)

            if (!finalText.isNullOrEmpty()) {
                with(item) {
                    // The same string goes to applyText and to watermarkText, and watermarkText
                    // seeds the editor the next time this item is edited.
                    applyText(finalText)
                    watermarkText = finalText
                }
            }

            // Runs even when the edit produced no text, unlike the event below.
            item.updateLayout()
            if (!finalText.isNullOrEmpty()) {
                photoViewContainer.notifyEvent(
                    12289,
                    item
                )
                // Name items report their watermarkMode with ItemType.Frame, unlike the social and
                // image flows.
                eventChannel.trySend(
                    Triple(
                        item.watermarkMode,
                        ItemType.Frame,
                        finalText
                    )
                )
            }
        }
    }

    fun startSocialItemTextEditor(
        item: WaterMarkSocialItem,
        photoViewContainer: EditorCallback,
    ) {
        launch {
            val viewText = createTextItemFromView(item.context, photoViewContainer)
                ?: return@launch
            viewText.updateText(item.text)
            awaitEditorResult(viewText, photoViewContainer).await()

            val finalText = stripLineBreaks(viewText.text)
            item.updateLayout()

            if (!finalText.isNullOrEmpty()) {
                item.customText = finalText
                item.updateText(item.customText)
                item.applyWatermarkFull(false, 4000, null, null, null)
                item.redraw(false)
            }

            if (!finalText.isNullOrEmpty()) {
                photoViewContainer.notifyEvent(
                    12290,
                    item
                )
                eventChannel.trySend(
                    Triple(
                        item.watermarkType, ItemType.Animation2,
                        item.customText
                    )
                )
            }
        }
    }

    fun startImageItemTextEditor(
        item: ImageTextItem,
        photoViewContainer: EditorCallback,
    ) {
        launch {
            val viewText = createTextItemFromView(item.context, photoViewContainer)
                ?: return@launch
            // A new item opens the editor with an empty string rather than its current text.
            if (item.newTextItem) {
                viewText.updateText("")
            } else {
                viewText.updateText(item.text)
            }

            awaitEditorResult(viewText, photoViewContainer).await()
            // Unlike the name and social flows, line breaks are not stripped here, so multi-line
            // text reaches the item.
            val finalText: String = viewText.text
            item.updateLayout()

            if (!finalText.isNullOrEmpty()) {
                item.customText = finalText
                // Follows the social flow's sequence, adding applyWatermarkType and
                // setItalic(false) and passing 6000 instead of 4000 to applyWatermarkFull.
                item.applyWatermarkType(false)
                item.updateText(item.customText)
                item.setItalic(false)
                item.applyWatermarkFull(false, 6000, null, null, null)
                item.redraw(false)
            }

            if (!finalText.isNullOrEmpty()) {
                photoViewContainer.notifyEvent(
                    12290,
                    item
                )
                eventChannel.trySend(
                    Triple(
                        item.watermarkType,
                        ItemType.Animation2,
                        item.customText
                    )
                )
            }
        }
    }

    // Hands the text item to the container's editor; the result arrives through the continuation
    private suspend fun awaitEditorResult(
        item: EditableTextItem, photoViewContainer: EditorCallback?,
    ): Deferred<Mode> = suspendFuncWrap(context = this.coroutineContext) { _, cont ->
        photoViewContainer?.loadItem(
            item,
            cont,
            false,
            com.bravonex.app.release.ItemType.ItemTypes
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the MainScope job, which also cancels any editor flow still suspended in await.
        cancel()
    }
}
