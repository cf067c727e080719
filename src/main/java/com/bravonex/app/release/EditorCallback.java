package com.bravonex.app.release;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.bravonex.app.release.callback.EditableTextItem;
import com.bravonex.app.release.sticker.wipeout.WipeoutController;

/**
 * Editor hooks to the host screen; the interface shows no rules beyond the signatures.
 */
public interface EditorCallback {

    ItemHost getEditorController();

    void resetState();

    void dismiss();

    WipeoutController getWipeOutSticker();

    boolean canExit();

    boolean hasPermission(final int permission);

    boolean isVisibleToUser();

    Activity getHostActivity();

    void setFullScreen(boolean fullScreen);

    boolean isLoading();

    void removeFragment(String tag);

    Fragment findFragment(String tag);

    boolean isSupported(String type);

    /**
     * Hands an item with its image to the editor; isFree and itemType travel with it as given.
     */
    void loadItem(EditableTextItem item, Object image, boolean isFree, ItemType itemType);

    String getTitle(boolean needUpdate);

    /**
     * Varargs payload, so data may be empty; its meaning is set by eventType.
     */
    void notifyEvent(int eventType, Object... data);

    void refreshView();

    boolean hasPendingWork();

    /** A touch went down on the selected sticker. */
    void onStickerTouchDown();

    /** A tap selected a sticker and brought it to the front. */
    void onStickerClicked();

    /** The watermark panel's empty logo slot: let the user pick an image, handed back to FragmentWatermark.selectLogoWatermark(path). */
    void requestLogoImage();
}
