/*
 * Lets the user pick a crop area on a playing video and returns it to the caller as a pixel Rect
 * under "result_crop". The video path comes from the "extra_path" intent extra. A
 * FragmentVideoEditProportion control fragment is added under a tag and drives this activity
 * through the ProportionCallback methods, which set the crop ratio and start or pause playback.
 * The video size is captured when the player is prepared and is needed to turn the crop view's
 * fractional result into pixels. Playback runs while the activity is resumed, and each change of
 * play state is pushed to the control fragment.
 */
package com.bravonex.app.videoedit;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravonex.app.R;
import com.bravonex.app.videoedit.view.CropVideoView;

public class VideoEditCropActivity extends FragmentActivity implements FragmentVideoEditProportion.ProportionCallback {

    private int             videoWidth = 0;
    private int             videoHeight = 0;
    private String          videoPath;
    private CropVideoView   cropView;

    @Override
    public void applyRatio(int proportion, int width, int height) {
        applyCropRatio(width, height);
    }

    @Override
    public boolean isPlaying() {
        return cropView != null ? cropView.isPlaying() : false;
    }

    @Override
    public void setPlaying(boolean playing) {
        togglePlayback(playing);
    }

    @Override
    public void resetRatio(int preset) {
        if(cropView != null) {
            // Back to the video's own ratio, as the Original item sets it.
            cropView.setCropRatio(-1, -1);
        }
    }

    @Override
    public void onConfirmed() {

    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    public boolean hasControlPanel() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_edit_crop_activity);

        videoPath = getIntent().getStringExtra("extra_path");

        initViews();

        // notifyPlaybackState later finds this fragment by the tag given here.
        addFragment(R.id.sec_fragment, FragmentVideoEditProportion.newInstance(2), "FragmentVideoEditProportion");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Playback resumes each time the activity comes to the foreground and pauses when it
        // leaves, and the control fragment is told each time.
        togglePlayback(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        togglePlayback(false);
    }

    private void initViews() {
        TextView title_txt = (TextView)findViewById(R.id.title);
        title_txt.setText(R.string.crop_text);

        findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cropView != null) {
                    RectF rectf = cropView.getCropResult();
                    // The crop result is scaled by the video size, so its coordinates are taken as
                    // fractions of the frame; a left of 0.25 on a 1920 px wide video gives 480.
                    // Before the player is prepared both sizes are 0, so the Rect is all zeros.
                    Rect rect = new Rect((int) (rectf.left * videoWidth), (int) (rectf.top * videoHeight),
                            (int) (rectf.right * videoWidth), (int) (rectf.bottom * videoHeight));

                    Intent intent = new Intent();
                    intent.putExtra("result_crop", rect);
                    setResult(RESULT_OK, intent);
                }
                // The activity closes even when no result was set, and in that case the caller
                // sees a cancel.
                finish();
            }
        });

        findViewById(com.bravonex.cloudlib.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cropView = (CropVideoView) findViewById(R.id.video_view);
        cropView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if(mediaPlayer != null) {
                    // These sizes are kept for converting the crop result when the user confirms.
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeight = mediaPlayer.getVideoHeight();

                    updateVideoLayout(videoWidth, videoHeight);
                }
            }
        });
        cropView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                notifyPlaybackState(VideoPlayer.PlayState.COMPLETED);
            }
        });
        cropView.setVideoPath(videoPath);
        cropView.requestFocus();
    }

    private void togglePlayback(boolean start) {
        if(cropView != null) {
            if (start) {
                cropView.start();
            } else {
                cropView.pause();
            }

            notifyPlaybackState(start ? VideoPlayer.PlayState.PLAY : VideoPlayer.PlayState.PAUSE);
        }
    }

    private void notifyPlaybackState(VideoPlayer.PlayState state) {
        Fragment controlFragment = getSupportFragmentManager().findFragmentByTag("FragmentVideoEditProportion");

        // instanceof also covers a fragment that is not yet attached, in which case the lookup
        // returns null.
        if(controlFragment instanceof VideoPlayer) {
            ((VideoPlayer)controlFragment).setPlayState(state);
        }
    }

    private void updateVideoLayout(int mediaWidth, int mediaHeight)
    {
        if(cropView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropView.getLayoutParams();

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a wide video fills the width, a tall
            // one fills the height and a square one fills both, and the crop view's layout
            // listener is set up after the new params are applied.
            if (mediaWidth > mediaHeight) {
                params.width = -1;
                params.height = -2;
            } else if (mediaWidth < mediaHeight) {
                params.width = -2;
                params.height = -1;
            } else {
                params.width = -1;
                params.height = -1;
            }

            cropView.setLayoutParams(params);
            cropView.setupLayoutListener();
        }
    }

    private void applyCropRatio(int px, int py) {
        if(cropView != null) {
            cropView.setCropRatio(px, py);
        }
    }

    /*
     * @param id: The resource ID of container.
     * @param fragment: The fragment to be added.
     * @param tag: Tag for later find.
     */
    private void addFragment(int id, Fragment fragment, String tag) {
        if (isFinishing())  return;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(id, fragment, tag);
        try {
            // commitAllowingStateLoss lets the add go through even after state has been saved; any
            // IllegalStateException is only logged.
            ft.commitAllowingStateLoss();
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
