/*
 * Shows a blur panel with a 0..100 seek bar and an on/off switch, in one of two modes fixed when
 * the fragment attaches. If the host EditorActivity's current editor is an ActivityCleaner, bar
 * moves are turned into a video blur size and sent to it straight away. Otherwise the bar edits
 * the background blur progress kept in the ImageContainer singleton, and the activity applies it
 * when the drag ends. The switch icon follows the on/off state that each mode toggles.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;

public class FragmentBlur extends CommonBaseFragment {
    private ImageView blurSwitch;
    private int currentProgress;
    private EditorActivity activity;
    private SeekBar blurSeekBar = null;
    private int progressValue;
    /**
     * Non-null only in video mode. Every handler below branches on it to choose between the video
     * editor and the ImageContainer background blur.
     */
    private ActivityCleaner blurController = null;
    private boolean blurOn = true;

    @Override
    public void onAttach(final Activity activity) {
        // The cast throws ClassCastException for any other host. currentEditor is read only here,
        // so a later editor change is not picked up until the fragment attaches again.
        this.activity = (EditorActivity) activity;
        if(this.activity.currentEditor instanceof ActivityCleaner){
            blurController = (ActivityCleaner) this.activity.currentEditor;
        }
        else{
            blurController = null;
        }
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_blur, container, false);

        RelativeLayout blurLayout = (RelativeLayout)view.findViewById(R.id.blurSeekbarLayout);
        if (blurLayout != null) {
            // Swallow clicks so they do not reach views underneath
            blurLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        if(blurController == null) {
            progressValue = ImageContainer.getInstance().getBlurProgress();
        }
        else{
            // Video blur size is stored as 5..25, the seek bar runs 0..100
            progressValue = (ImageContainer.getInstance().getVideoBlurSize() - 5)*5;
        }

        blurSwitch = (ImageView) view.findViewById(R.id.switchBlur);
        blurSeekBar = (SeekBar) view.findViewById(com.elmevia.collagemaker.R.id.inner_seek_bar);
        blurSeekBar.setMax(100);
        blurSeekBar.setProgress(progressValue);
        currentProgress = progressValue;
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(blurController == null) {
                    ImageContainer.getInstance().setBlurProgress(progress);
                }

                currentProgress = progress;
                if(blurController != null){
                    blurOn = true;
                    // Integer division maps progress 0..100 back to sizes 5..25: 0 gives 5, 50
                    // gives 15, 100 gives 25, and 7 gives 6. Moving the bar re-enables blur, so
                    // blurOn is forced back to true.
                    blurController.applyVideoBlur(currentProgress/5+5,true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                blurSwitch.setImageResource(R.drawable.icon_blur_no);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(blurController == null) {
                    // In image mode the progress was already stored on every step, but the blur is
                    // applied only once, at the end of the drag, with the enabled flag true.
                    activity.applyBackgroundBlur(currentProgress, true);
                }
            }
        });

        if(blurController == null) {
            // In image mode the first icon depends only on the stored background type: type 2
            // shows icon_blur_no and any other type shows icon_blur. The click handler below uses
            // the same test.
            if (ImageContainer.getInstance().getBgType() == 2) {
                blurSwitch.setImageResource(R.drawable.icon_blur_no);
            } else {
                blurSwitch.setImageResource(R.drawable.icon_blur);
            }
        }
        else{
            blurSwitch.setImageResource(R.drawable.icon_blur_no);
        }

        RelativeLayout switchLayout = (RelativeLayout)view.findViewById(R.id.switchBlurLayout);
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(blurController == null) {
                    if (ImageContainer.getInstance().getBgType() == 2) {
                        activity.applyBackgroundBlur(ImageContainer.getInstance().getBlurProgress(), false);
                        blurSwitch.setImageResource(R.drawable.icon_blur);
                    } else {
                        ImageContainer.getInstance().setIsNoBg(false);
                        activity.applyBackgroundBlur(ImageContainer.getInstance().getBlurProgress(), true);
                        blurSwitch.setImageResource(R.drawable.icon_blur_no);
                    }
                }
                else{
                    // Each tap re-sends the size derived from currentProgress with the opposite
                    // enabled flag, then flips blurOn, so successive taps alternate off, on, off,
                    // starting from blurOn's initial true.
                    if(blurOn) {
                        blurController.applyVideoBlur(currentProgress / 5 + 5, false);
                        blurSwitch.setImageResource(R.drawable.icon_blur);
                    }
                    else{
                        blurController.applyVideoBlur(currentProgress / 5 + 5, true);
                        blurSwitch.setImageResource(R.drawable.icon_blur_no);
                    }
                    blurOn = !blurOn;
                }
            }
        });
        return view;
    }
}
