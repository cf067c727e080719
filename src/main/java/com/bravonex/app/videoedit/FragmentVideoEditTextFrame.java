/*
 * Edits the outline of the selected text item. Choosing a colour on the colour page sets the frame
 * style, and the seek bar sets the stroke scale. Progress 0 to 50 maps to scale progress/10, so
 * 0.0 to 5.0. The scale is applied on every progress change and saved to shared preferences when
 * the user lifts their finger.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.bravonex.app.R;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.app.videoedit.backgroud.view.BgColorPage;

public class FragmentVideoEditTextFrame extends FragmentVideoEditTextBase {

    private BgColorPage colorPage = null;
    private SeekBar seekBar;
    private SharedPreferences preferences;

    public static FragmentVideoEditTextFrame newInstance() {
        return new FragmentVideoEditTextFrame();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Preferences use a private file named after the package.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_edit_text_frame, container, false);

        colorPage = root.findViewById(R.id.color_view);
        colorPage.setCallback(backgroundCallback);

        seekBar = root.findViewById(R.id.seek_bar);
        // A max of 50 with step 1 gives scale steps of 0.1 up to 5.0.
        seekBar.setMax(50);
        seekBar.setKeyProgressIncrement(1);

        // Syncs the colour page and bar from the selected item. Without a selected item, the
        // defaults stay.
        refreshColorPicker(getSelectedTextItem());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls, such as in refreshColorPicker, also reach this
                // listener and reapply the scale.
                float scale = progressToScale(progress);
                applyStrokeScale(scale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = preferences.edit();
                // The stored value equals the applied scale; for example, progress 23 stores 2.3.
                editor.putFloat("free_text_stroke_scale", (float) seekBar.getProgress() / 10f);
                editor.apply();
            }
        });

        return root;
    }

    private void applyFrameStyle(int frameStyle) {
        TextItem selectedTextItem = getSelectedTextItem();
        if (selectedTextItem != null) {
            selectedTextItem.setFrameStyle(frameStyle);
            applyItemChange(selectedTextItem);
        }
    }

    private float getStrokeScale() {
        TextItem selectedTextItem = getSelectedTextItem();
        // With no selected item, a scale of 1 is reported.
        return selectedTextItem != null ? selectedTextItem.getStrokeScale() : 1f;
    }

    private void applyStrokeScale(float scale) {
        // The accepted 0 to 5 range matches the seek bar's 0 to 50 progress.
        if (scale < 0f || scale > 5f) {
            return ;
        }
        TextItem selectedTextItem = getSelectedTextItem();
        if (selectedTextItem != null) {
            selectedTextItem.setStrokeScale(scale);
            applyItemChange(selectedTextItem);
        }
    }

    private void refreshColorPicker(TextItem textItem) {
        if (textItem != null) {
            colorPage.setSelectedColor(textItem.getTextColor());
            // The scale is truncated to a whole progress step; for example, 2.35 becomes 23.
            seekBar.setProgress((int) (getStrokeScale() * 10));
        }
    }

    private float progressToScale(int progress) {
        return progress / 10f;
    }

    private BgAdapter.Callback backgroundCallback = new BgAdapter.Callback() {
        @Override
        public void onColorSelected(int color) {
            // Picking a colour while the stroke scale is 0 moves the bar to 10, a scale of 1.0, so
            // the outline is visible.
            if (seekBar != null && getStrokeScale() == 0) {
                seekBar.setProgress(10);
            }
            // The picked colour value is stored as the frame style.
            applyFrameStyle(color);
        }

        @Override
        public boolean hasPermission() {
            return false;
        }

        @Override
        public void onPageReady() {

        }

        @Override
        public void onInfoSelected(BackgroundResourcesInfo info) {

        }

        @Override
        public void onFileSelected(int type, String filePath) {

        }

        @Override
        public void onResourceSelected( int groupType, int type) {

        }

        @Override
        public void onSelectionChanged() {
            // Clears the colour page's own highlighted choice when the selection changes.
            if (colorPage != null) {
                colorPage.clearSelection();
            }
        }

        @Override
        public void onSelectionCleared() {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onPreviewClicked() {

        }
    };

}
