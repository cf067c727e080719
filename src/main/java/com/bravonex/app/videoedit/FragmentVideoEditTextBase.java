/*
 * Shared base for the text-editing fragments. It captures the host TextEditListener on attach,
 * reads the editor's current selection as a TextItem, and pushes edits back to the editor.
 * Subclasses read the item with getSelectedTextItem, change it, then call applyItemChange.
 */
package com.bravonex.app.videoedit;

import android.content.Context;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.release.TextEditListener;
import com.bravonex.baselib.common.CommonBaseFragment;

public class FragmentVideoEditTextBase extends CommonBaseFragment implements VideoEditCallback<TextItem> {
    public static String TAG = FragmentVideoEditTextBase.class.getSimpleName();
    protected TextEditListener host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Left null when the context is not a TextEditListener, so getSelectedTextItem returns
        // null and applyItemChange returns early.
        if(context instanceof TextEditListener) host = (TextEditListener) context;
    }

    protected TextItem getSelectedTextItem() {
        if (host != null && host.getEditorController() != null) {
            BaseItem selItem = host.getEditorController().getSelectedItem();
            if (selItem instanceof TextItem) {
                return (TextItem) selItem;
            }
        }

        return null;
    }

    protected void applyItemChange(TextItem textItem) {
        if (host == null
                || host.getEditorController() == null)
            return;

        // Redraws the editor even when textItem is null; the doItemChange notification with code 1
        // follows only for a non-null item.
        host.getEditorController().invalidate();

        if(textItem != null && host.getEditorController() != null){
            host.getEditorController().doItemChange(1, textItem);
        }
    }

    @Override
    public void onDone() {

    }
}
