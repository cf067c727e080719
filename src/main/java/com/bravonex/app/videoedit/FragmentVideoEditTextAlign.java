/*
 * Lets the user choose left, center or right alignment for the text item selected in the editor,
 * and highlights the matching button. A click maps the button id to a Layout.Alignment.
 * setAlignment then writes it to the selected TextItem and pushes the change through the base
 * class's applyItemChange, after which updateSelection moves the selected state to the button for
 * that alignment. initViews must find the buttons before it calls updateSelection, because
 * updateSelection dereferences them.
 */
package com.bravonex.app.videoedit;

import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.release.TextItem;

public class FragmentVideoEditTextAlign extends FragmentVideoEditTextBase {
    private View alignLeftButton;
    private View alignCenterButton;
    private View alignRightButton;
    /**
     * Tracks the one button currently shown as selected, so updateSelection can clear it before
     * marking another.
     */
    private View selectedButton = null;

    public static FragmentVideoEditTextAlign newInstance() {
        return new FragmentVideoEditTextAlign();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_edit_text_align, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        alignLeftButton = rootView.findViewById(R.id.text_align_left);
        alignLeftButton.setOnClickListener(alignClickListener);
        alignCenterButton = rootView.findViewById(R.id.text_align_center);
        alignCenterButton.setOnClickListener(alignClickListener);
        alignRightButton = rootView.findViewById(R.id.text_align_right);
        alignRightButton.setOnClickListener(alignClickListener);
        updateSelection(getSelectedTextItem());
    }

    /**
     * Ends with exactly one button selected for the three handled alignments. With no selected
     * text item, left is the default. ALIGN_NORMAL maps to the left button and ALIGN_OPPOSITE to
     * the right one, which matches left-to-right text.
     */
    private void updateSelection(TextItem select) {

        if(selectedButton != null) {
            selectedButton.setSelected(false);
        }

        if(select != null) {
            Layout.Alignment alignment = select.getAlignment();
            switch (alignment) {
                case ALIGN_NORMAL:
                    selectedButton = alignLeftButton;
                    break;
                case ALIGN_CENTER:
                    selectedButton = alignCenterButton;
                    break;
                case ALIGN_OPPOSITE:
                    selectedButton = alignRightButton;
                    break;
            }
        }else{
            selectedButton = alignLeftButton;
        }

        selectedButton.setSelected(true);
    }

    private View.OnClickListener alignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.text_align_left:
                    setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    break;
                case R.id.text_align_center:
                    setAlignment(Layout.Alignment.ALIGN_CENTER);
                    break;
                case R.id.text_align_right:
                    setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    break;
            }
        }
    };

    private void setAlignment(Layout.Alignment alignment) {
        TextItem item = getSelectedTextItem();
        // Skips the write and the editor notification when the alignment is unchanged, but still
        // refreshes the buttons below. This keeps the highlight in step with the item, or moves it
        // to left when nothing is selected.
        if(item != null && item.getAlignment() != alignment) {
            item.setAlignment(alignment);
            applyItemChange(item);
        }
        updateSelection(item);
    }
}
