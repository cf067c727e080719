/*
 * Wraps a modal ListPopupWindow built once from a fixed array of labels. show stores the caller's
 * item position, anchors the list to a view with pixel offsets and opens it. A click closes the
 * list, then reports the clicked label's index with that stored position. The position is -1 until
 * the first show, and each show replaces it, so one menu can serve every row of a list.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

/** A drop-down list of menu entries for one list item; a click reports the entry index and the item position. */
public class OptionsPopupMenu {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuId, int position);
    }

    private final ListPopupWindow popup;
    private OnMenuItemClickListener listener;
    private int position = -1;

    public OptionsPopupMenu(Context context, String[] items) {
        popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, index, id) -> {
            // The list is closed before the listener runs, so a listener that opens another popup
            // does not find this one still showing.
            popup.dismiss();
            if (listener != null) listener.onMenuItemClick(index, position);
        });
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor, int position, int xOffset, int yOffset) {
        this.position = position;
        popup.setAnchorView(anchor);
        popup.setHorizontalOffset(xOffset);
        popup.setVerticalOffset(yOffset);
        popup.show();
    }
}
