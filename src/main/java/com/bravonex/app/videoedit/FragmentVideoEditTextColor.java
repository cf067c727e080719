/*
 * Shows a color grid for the text color of the item selected in the editor. onCreateView inflates
 * the BgColorPage, hooks up colorCallback and preselects the item's current text color. A color
 * tap then reaches setTextColor, which writes the color to the selected TextItem and notifies the
 * editor through applyItemChange. Of the BgAdapter.Callback methods, only onColorSelected and
 * onSelectionChanged act.
 */
package com.bravonex.app.videoedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.app.videoedit.backgroud.view.BgColorPage;

public class FragmentVideoEditTextColor extends FragmentVideoEditTextBase {
    /**
     * Null until onCreateView assigns it; updateColorPicker dereferences it, so it may run only
     * after the view is built.
     */
    private BgColorPage colorPage = null;

    public static FragmentVideoEditTextColor newInstance() {
        return new FragmentVideoEditTextColor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_edit_text_color, container, false);

        colorPage = (BgColorPage) rootView.findViewById(R.id.color_view);
        colorPage.setCallback(colorCallback);

        updateColorPicker(getSelectedTextItem());
        return rootView;
    }

    private void setTextColor(int color) {
        TextItem item = getSelectedTextItem();
        // Unlike the background fragment, this writes the color and notifies the editor even when
        // the color equals the current one.
        if(item != null) {
            item.setTextColor(color);
            applyItemChange(item);
        }
    }

    private void updateColorPicker(TextItem item) {
        // With no selected text item, the page keeps whatever selection it already had.
        if(item != null){
            colorPage.setSelectedColor(item.getTextColor());
        }
    }

    private BgAdapter.Callback colorCallback = new BgAdapter.Callback() {
        @Override
        public void onRefresh() {

        }

        @Override
        public void onPageReady() {

        }

        @Override
        public void onResourceSelected(int i, int i1) {

        }

        @Override
        public void onFileSelected(int column, String path) {

        }

        @Override
        public void onColorSelected(int color) {
            setTextColor(color);
        }

        @Override
        public void onPreviewClicked() {

        }

        @Override
        public void onInfoSelected(BackgroundResourcesInfo resourcesInfo) {

        }

        @Override
        public void onSelectionChanged() {
            if (colorPage != null) {
                colorPage.clearSelection();
            }
        }

        @Override
        public void onSelectionCleared(){

        }

        @Override
        public boolean hasPermission() {
            // Reports false, whereas the background fragment reports true to the same kind of
            // picker.
            return false;
        }
    };
}
