/*
 * Shows a 0 to 255 seek bar that sets the text alpha of the item selected in the editor's photo
 * view. Every change is applied and redrawn, and the last value of a drag is saved to shared
 * preferences.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bravonex.app.R;
import com.bravonex.app.release.callback.EditableTextItem;
import com.bravonex.baselib.common.CommonBaseFragment;

public class FragmentTextAlpha extends CommonBaseFragment {
    private EditorActivity editor;
    private SharedPreferences prefs;

    @Override
    public void onAttach(Activity activity) {
        editor = (EditorActivity) activity;
        // Uses a preferences file named after the package, opened in private mode (0).
        prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_alpha, container, false);
        // An empty click listener makes the panel consume taps, so they do not fall through to the
        // views underneath.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        RelativeLayout seekbarLayout = (RelativeLayout) view.findViewById(R.id.seekbar_layout_alpha);
        SeekBar seekBarAlpha = (SeekBar) view.findViewById(R.id.alpha_seek_bar);

        seekBarAlpha.setMax(255);
        // The progress is set before the listener is attached, so the initial value is not written
        // back to the item.
        seekBarAlpha.setProgress(getCurrentAlpha());
        seekBarAlpha.setKeyProgressIncrement(1);
        seekBarAlpha.setTag("alpha");
        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Only the final value of a drag is stored, under "free_text_alpha". This local
                // editor shadows the activity field.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("free_text_alpha", arg0.getProgress());
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                applyAlpha(progress);
            }
        });

        return view;
    }

    /**
     * Falls back to fully opaque 255 when there is no editor, no photo view or no selected text
     * item.
     */
    public int getCurrentAlpha() {
        if (editor != null && editor.getPhotoView() != null) {
            BaseItem item = editor.getPhotoView().getSelectedItem();
            if (item != null && item instanceof EditableTextItem) {
                return ((EditableTextItem) item).getTextAlpha();
            }
        }
        return 255;
    }

    public void applyAlpha(int alpha) {
        // Values outside the seek bar's 0 to 255 range are ignored.
        if (alpha < 0 || alpha > 255) {
            return;
        }

        BaseItem item = editor.getPhotoView().getSelectedItem();
        if (item != null) {
            if (item instanceof EditableTextItem) {
                ((EditableTextItem) item).setTextAlpha(alpha);
            }
            // A text item sets its own text colour again so that the new alpha takes effect.
            if (item instanceof TextItem) {
                ((TextItem) item).setTextColor(((TextItem) item).getTextColor());
            }
            // The view is redrawn whenever any item is selected, even one that is not a text item.
            editor.getPhotoView().invalidate();
        }
    }
}
