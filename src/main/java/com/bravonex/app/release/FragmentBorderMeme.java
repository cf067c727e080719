/*
 * Sets the space above and below the picture with two 0..100 seek bars. Each progress becomes a
 * fraction (progress/100) that is pushed into the ImageContainer singleton and saved in the
 * activity's private preferences under UP_SPACE and DOWN_SPACE. While a bar moves, the editor is
 * refreshed with 1 and the value is kept in a field. When a drag ends, that field is saved, the
 * border is marked changed and the editor is refreshed with 2. onCreateView seeds ImageContainer
 * from preferences, restores both bars from it, then runs each stop handler once.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.common.AppConfig;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.elmevia.collagemaker.R;

public class FragmentBorderMeme extends CommonBaseFragment {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private View panelView;

    private EditorActivity editorActivity;
    // -22 marks a space value that has not been set yet
    private float upSpace = -22.0F;
    private float downSpace = -22.0F;
    private int downProgress;
    /**
     * The last accepted bar positions; the listeners snap a bar back to these when a move is
     * refused.
     */
    private int upProgress;
    private float minPrecent;

    @Override
    public void onAttach(Activity activity) {
        editorActivity = (EditorActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        panelView = inflater.inflate(com.bravonex.app.R.layout.border_meme_panel, container, false);

        View borderLayout = panelView.findViewById(R.id.border_layout);
        prefs = editorActivity.getPreferences(Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        minPrecent = ImageContainer.getInstance().getMinPrecent();
        minPrecent = 0.00f;

        if (borderLayout != null) {
            // Swallow clicks so they do not reach views underneath
            borderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        SeekBar upSeekBar;
        SeekBar downSeekBar;
        final TextView seek_tip = (TextView) panelView.findViewById(com.bravonex.videolib.R.id.seek_tip);
        upSeekBar = (SeekBar) panelView.findViewById(com.bravonex.app.R.id.up_seek_bar);

        downSeekBar = (SeekBar) panelView.findViewById(com.bravonex.app.R.id.down_seek_bar);

        final SeekBar.OnSeekBarChangeListener upSpaceListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The two bars together may not pass 99. For example, with the down bar at 40,
                // moving the up bar to 60 gives 100, so the bar is set back to upProgress and
                // nothing else runs.
                if (downProgress + progress > 99) {
                    seekBar.setProgress(upProgress);
                    return;
                }

                seek_tip.setText(progress + "");
                // While editLocked is set, the bar is pushed back to its last accepted value and
                // no space changes, though the tip text still shows the attempted value.
                if (editorActivity.editLocked) {
                    if (progress != upProgress) {
                        seekBar.setProgress(upProgress);
                    }
                } else {
                    float upSpace = progress / 100f;
                    ImageContainer.getInstance().setUp_space(upSpace);
                    upProgress = progress;
                    // The stop handler saves this field, not the ImageContainer value, so it stays
                    // at -22 and nothing is saved until a progress change is accepted.
                    FragmentBorderMeme.this.upSpace = upSpace;
                    if (editorActivity.currentEditor != null) {
                        editorActivity.currentEditor.refresh(1);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seek_tip.setText("" + seekBar.getProgress());
                seek_tip.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seek_tip.setVisibility(View.GONE);
                ImageContainer.getInstance().setBorderChanged(true);
                saveSpace("UP_SPACE", FragmentBorderMeme.this.upSpace);
                if (editorActivity.currentEditor != null) {
                    editorActivity.currentEditor.refresh( 2);
                }

            }


        };
        upSeekBar.setOnSeekBarChangeListener(upSpaceListener);


        final SeekBar.OnSeekBarChangeListener downSpaceListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (upProgress + progress > 99) {
                    seekBar.setProgress(downProgress);
                    return;
                }

                seek_tip.setText(progress + "");
                if (editorActivity.editLocked) {

                    if (progress != downProgress)
                        seekBar.setProgress(downProgress);
                } else {
                    float downSpace = progress / 100f;
                    if (downSpace <= 0.00f) {
                        downSpace = 0.00f;
                    }
                    ImageContainer.getInstance().setDown_space(downSpace);
                    downProgress = progress;
                    FragmentBorderMeme.this.downSpace = downSpace;
                    if (editorActivity.currentEditor != null) {
                        editorActivity.currentEditor.refresh(1);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seek_tip.setText("" + seekBar.getProgress());
                seek_tip.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seek_tip.setVisibility(View.GONE);
                ImageContainer.getInstance().setBorderChanged(true);
                saveSpace("DOWN_SPACE", FragmentBorderMeme.this.downSpace);
                if (editorActivity.currentEditor != null) {
                    editorActivity.currentEditor.refresh( 2);
                }
            }
        };
        downSeekBar.setOnSeekBarChangeListener(downSpaceListener);

        // Stored values are loaded before the bars are restored; these defaults apply only when
        // nothing has been stored yet.
        if (AppConfig.useEqualBorderSpace()) {

            ImageContainer.getInstance().setUp_space(prefs.getFloat("UP_SPACE", 0.17F));
            ImageContainer.getInstance().setDown_space(prefs.getFloat("DOWN_SPACE", 0.17F));

        } else {
            ImageContainer.getInstance().setUp_space(prefs.getFloat("UP_SPACE", (float) EditorConstants.DEFAULT_UP_SPACE));
            ImageContainer.getInstance().setDown_space(prefs.getFloat("DOWN_SPACE", 0.0F));
        }

        // The listeners are already attached, so the setProgress calls in restoreSeekBars run
        // onProgressChanged, updating the fields and refreshing the editor. A bar whose value does
        // not change gets no callback, so its field can stay at -22: for example, a stored down
        // space of 0 leaves the bar at 0.
        restoreSeekBars(upSeekBar, downSeekBar);

        // Calling the stop handlers directly saves whatever the restore set, marks the border
        // changed and refreshes with 2, without a real drag.
        upSpaceListener.onStopTrackingTouch(upSeekBar);
        downSpaceListener.onStopTrackingTouch(downSeekBar);
        return panelView;
    }

    private void restoreSeekBars(SeekBar upSeekBar, SeekBar downSeekBar) {

        if (upSeekBar == null || downSeekBar == null) {
            return;
        }

        // Fractions are scaled by 100 and truncated, so 0.255 becomes 25. The up bar is restored
        // first, so the down bar's limit check already sees the restored upProgress.
        upSeekBar.setProgress((int) (ImageContainer.getInstance().getUp_space() * 100));

        downSeekBar.setProgress((int) (ImageContainer.getInstance().getDown_space() * 100));

        // Writes both current ImageContainer spaces back, so the defaults used on first run are
        // stored too.
        saveSpace("UP_SPACE", ImageContainer.getInstance().getUp_space());
        saveSpace("DOWN_SPACE", ImageContainer.getInstance().getDown_space());

        // The fields are re-read from the bars, which keep their old position if a listener
        // refused the restored value.
        upProgress = upSeekBar.getProgress();
        downProgress = downSeekBar.getProgress();
    }

    private void saveSpace(String type, float value) {

        // Skips only the -22 sentinel; any other value, 0 included, is stored with apply(), which
        // writes to disk in the background.
        if (value == -22.0F) {
            return;
        }
        prefsEditor.putFloat(type, value).apply();
    }

}
