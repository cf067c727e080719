/*
 * Edits the video's blur radius with a seek bar, reading the starting radius from the host
 * VideoEditActivity's VideoEditInfo. Each seek bar change goes to the host through BlurListener.
 * Any click returns to the main panel. A click on the cancel id first writes the radius saved at
 * view creation back into the video info.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.R;

public class FragmentVideoEditBlur extends FragmentVideoEditBase implements
        android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TextView confirmButton;
    private TextView cancelButton;
    private SeekBar seekBar;
    private float blurLevel;
    private BlurListener listener;

    public static FragmentVideoEditBlur newInstance() {
        FragmentVideoEditBlur fragmentFullscreenBlur = new FragmentVideoEditBlur();
        return fragmentFullscreenBlur;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BlurListener) {
            this.listener = ((BlurListener) context);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VideoEditActivity activity = (VideoEditActivity)getActivity();
        // Saved as the value to write back on cancel. getActivity must be a VideoEditActivity, or
        // this cast throws.
        blurLevel = activity.getVideoInfo().blurRadius;
        View v = inflater.inflate(R.layout.fragment_video_edit_blur,
                container, false);

        ((TextView) v.findViewById(R.id.title)).setText(R.string.blur_text);
        confirmButton = (TextView) v.findViewById(R.id.btn_check);
        confirmButton.setOnClickListener(this);
        cancelButton = (TextView) v.findViewById(com.bravonex.cloudlib.R.id.btn_cancel);
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(this);
        seekBar = (SeekBar) v.findViewById(com.elmevia.collagemaker.R.id.inner_seek_bar);
        // Progress is radius × 20, so a radius of 2.5 starts at 50. It is set before the listener
        // is attached, so this starting value isn't forwarded.
        seekBar.setProgress((int)(blurLevel * 100 / 5));
        seekBar.setOnSeekBarChangeListener(this);
        return v;

    }

    @Override
    public void onClick(View paramView) {
        // A detached fragment has no activity to return to, so the click is ignored.
        if(getActivity() == null) {
            return;
        }
        VideoEditActivity activity = (VideoEditActivity)getActivity();

        if (paramView.getId() == com.bravonex.cloudlib.R.id.btn_cancel) {
            VideoEditInfo info = activity.getVideoInfo();
            // Writes back the radius read in onCreateView before leaving the panel.
            info.blurRadius = blurLevel;
            activity.setVideoInfo(info);
        }
        activity.showFragment(VideoEditActivity.FragmentType.MAIN);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(listener != null) {
            // Forwards every change, including ones not made by the user, with the raw progress
            // value.
            listener.onBlurProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public interface BlurListener {
        void onBlurProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }
}
