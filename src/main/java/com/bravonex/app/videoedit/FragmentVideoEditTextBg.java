/*
 * Applies choices from the shared background picker to the text item selected in the editor: a
 * solid color, a bundled resource, an image file, or clearing the background. Each editing
 * callback looks up the selected TextItem through the host TextEditListener and changes the item.
 * It then calls applyItemChange, so the editor redraws and receives doItemChange. When no text
 * item is selected these callbacks do nothing. Choosing a resource info opens the base class's
 * process dialog instead of editing the item.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.os.Bundle;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.release.TextEditListener;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;

public class FragmentVideoEditTextBg extends BaseBgViewFragment {
    public static String TAG = FragmentVideoEditTextBg.class.getSimpleName();

    /**
     * Set in onAttach only when the context implements TextEditListener. While it is null,
     * getSelectedTextItem returns null and every editing callback is inert.
     */
    private TextEditListener host;

    public static FragmentVideoEditTextBg newInstance() {
        return new FragmentVideoEditTextBg();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof TextEditListener) host = (TextEditListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same lookup as the text base class; this fragment extends BaseBgViewFragment, so it keeps
     * its own copy.
     */
    private TextItem getSelectedTextItem() {
        if (host != null && host.getEditorController() != null) {
            BaseItem selItem = host.getEditorController().getSelectedItem();
            if (selItem != null && selItem instanceof TextItem) {
                return (TextItem) selItem;
            }
        }

        return null;
    }

    private void applyItemChange(TextItem textItem) {
        if (host == null
                || host.getEditorController() == null)
            return;

        host.getEditorController().invalidate();

        if(textItem != null){
            host.getEditorController().doItemChange(1, textItem);
        }
    }

    @Override
    public void onColorSelected(int color){
        TextItem textItem = getSelectedTextItem();
        if(textItem != null) {
            // The color is written only when it differs, but the editor is notified either way.
            if (textItem.getBackgroundColor() != color) textItem.setBackgroundColor(color);
            applyItemChange(textItem);
        }
    }

    @Override
    public void onResourceSelected(int resId, int itemId){
        TextItem textItem = getSelectedTextItem();
        if(textItem != null) {
            // The item is updated and refreshed before applyItemChange triggers the editor redraw,
            // so the redraw sees the new background.
            textItem.setBackgroundResource(resId, itemId);
            textItem.refreshBackground();
            applyItemChange(textItem);
        }
    }

    @Override
    public void onFileSelected(int resId, String path){
        TextItem textItem = getSelectedTextItem();
        if(textItem != null) {
            textItem.setBackgroundImage(path, 0, 4, "");
            textItem.refreshBackground();
            applyItemChange(textItem);
        }
    }

    @Override
    public void onInfoSelected(BackgroundResourcesInfo resourcesInfo) {
        openProcessDialog(resourcesInfo);
    }

    @Override
    public void onSelectionCleared(){
        TextItem textItem = getSelectedTextItem();
        if(textItem != null) {
            // Acts only when an image path is set or backgroundIndex is negative; otherwise the
            // editor is not notified. backgroundPath is also reset directly after clearBackground.
            if(textItem.backgroundPath != null || textItem.backgroundIndex < 0) {
                textItem.clearBackground();
                textItem.backgroundPath = null;
                applyItemChange(textItem);
            }
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onPageReady() {

    }

    @Override
    protected boolean isPreviewEnabled() {
        // Returning true turns on the preview in BaseBgViewFragment, and hasPermission below
        // unconditionally reports true to the picker.
        return true;
    }

    @Override
    public boolean hasPermission() {
        return true;
    }
}
