/*
 * Events sent over a channel: item state updates, selections and errors.
 */
package com.bravonex.app.video

sealed class ItemEvent{
    class ItemUpdate(val item: MyMusicItem):ItemEvent()
    class ItemSelection(val item: MyMusicItem):ItemEvent()
    class ItemError(val exception: Throwable):ItemEvent()
}
