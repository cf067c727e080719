/*
 * Shows a music-track control panel for the video editor: a seek bar with an mm:ss:mmm position
 * label, hold-to-repeat forward and back buttons, a mute toggle and a reselect or remove button.
 * The music itself lives in the host Activity, reached through the MusicCallback set in onAttach.
 * The fragment reads position, duration and mute state from that callback and sends seek, mute and
 * remove requests back to it. Holding a step button drives progressHandler, which re-posts itself
 * every 200 ms and calls fastForward or rewind, and both of those end in seekToPosition. initViews
 * depends on the callback from onAttach and stops early, after an alert, when the Activity or
 * callback is missing.
 */
package com.bravonex.app.videoedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.common.AlertHelper;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.ViewAlphaHelper;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.utils.TrackSelectorLauncher;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Implements VideoPlayer, but the playback queries at the end of the class return fixed values.
 * The fragment listens for touches on the step buttons and seek bar, and for clicks on the off and
 * reselect buttons.
 */
public class FragmentVideoEditMusic extends CommonBaseFragment implements View.OnClickListener,
        View.OnTouchListener, VideoPlayer {

    private TextView plusButton;
    private TextView subButton;
    private TextView reselectButton;
    private TextView offButton;
    private RelativeLayout regionView;
    private TextView timeText;
    private TextView minuteText;
    private TextView nameText;
    private SeekBar seekBar;

    /**
     * Zero-padding formats: the first is for the minute and second fields and the second for the
     * millisecond field of the position label, so 7 formats as 07 and 5 as 005.
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private DecimalFormat threeDigitFormat = new DecimalFormat("000");
    /**
     * Set while the track picker is being launched so that a second reselect tap is ignored; the
     * picker's pre-launch callback and onActivityResult both clear it.
     */
    private boolean awaitingPermission = false;
    /**
     * Request code handed to TrackSelectorLauncher; onActivityResult clears awaitingPermission
     * whatever request code comes back.
     */
    private int permissionRequestCode = 0xAA04;
    /**
     * Host Activity, set only when it implements MusicCallback; while it is null the getters below
     * return 0 or false.
     */
    private MusicCallback callback;
    /**
     * Read in initViews from the default SharedPreferences key music_policy, and true when the key
     * is absent.
     */
    private boolean musicPolicyEnabled;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MusicCallback leaves callback null, and initViews then
        // shows an alert and skips the rest of its setup.
        if (context instanceof MusicCallback) {
            callback = (MusicCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout_ attributes on the root element are not turned
        // into layout parameters here.
        View rootView = inflater.inflate(R.layout.fragment_video_popup_music, null);
        initViews(rootView);
        return rootView;
    }

    // 1 and 2 keep stepping forward / backward while a button is held; 3 and 4 stop them.
    private Handler progressHandler = new Handler() {
        // The first step uses the arg1 of the message that started the run (100 ms from onTouch).
        // Each re-posted step then moves 500 ms every 200 ms until message 3 or 4 removes the
        // pending repeat. Example: holding forward from 0 seeks to 100, then 600, then 1100,
        // assuming the callback reports each new position.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    fastForward(msg.arg1);
                    Message messageToSend = android.os.Message.obtain();
                    messageToSend.what = 1;
                    messageToSend.arg1 = 500;
                    progressHandler.sendMessageDelayed(messageToSend, 200);
                    break;
                case 2:
                    rewind(msg.arg1);
                    Message messageToSend2 = android.os.Message.obtain();
                    messageToSend2.what = 2;
                    messageToSend2.arg1 = 500;
                    progressHandler.sendMessageDelayed(messageToSend2, 200);
                    break;
                case 3:
                    progressHandler.removeMessages(1);
                    break;
                case 4:
                    progressHandler.removeMessages(2);
                    break;
            }
        }
    };

    /**
     * These three getters return 0 or false when no callback is attached, so they can be called
     * before onAttach or on a host without MusicCallback.
     */
    public int getTotalDuration() {
        return (callback != null) ? callback.getTotalDuration() : 0;
    }

    public int getCurrentPosition() {
        return (callback != null) ? callback.getCurrentPosition() : 0;
    }

    public boolean isMusicOff() {
        return callback != null && callback.isMusicOff();
    }

    /**
     * The click and touch listeners on the buttons are set before the Activity and callback
     * checks. The name, position label, seek bar progress and seek listener are set only after
     * both checks pass.
     */
    private void initViews(View rootView) {
        plusButton = (TextView) rootView.findViewById(R.id.video_music_plus);
        subButton = (TextView) rootView.findViewById(R.id.video_music_sub);
        reselectButton = (TextView) rootView.findViewById(R.id.video_music_reselect);
        offButton = (TextView) rootView.findViewById(R.id.video_music_off);
        regionView = (RelativeLayout)rootView.findViewById(R.id.video_music_region);
        regionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwards the event to the region's own handling and returns true, so the touch
                // is consumed here instead of going back up to parent views.
                v.onTouchEvent(event);
                return true;
            }
        });
        reselectButton.setOnClickListener(this);
        offButton.setOnClickListener(this);

        // isEditingLocked returns true, so this branch is taken on every call: reselect becomes a
        // remove button with the delete icon, and the off toggle is hidden.
        if(ImageContainer.getInstance().isVideoGridMode() || isEditingLocked())
        {
            Drawable replace = getResources().getDrawable(R.drawable.icon_edit_delete);
            reselectButton.setCompoundDrawablesWithIntrinsicBounds(null, replace, null, null);
            reselectButton.setText(R.string.remove_text);
            offButton.setVisibility(View.GONE);
        }
        // The step buttons use touch rather than click so that holding them down can keep the
        // repeating handler running.
        plusButton.setOnTouchListener(this);
        subButton.setOnTouchListener(this);
        timeText = (TextView) rootView.findViewById(R.id.video_music_time);
        minuteText = (TextView) rootView.findViewById(R.id.video_music_time_minute);
        nameText = (TextView) rootView.findViewById(R.id.video_music_name);
        seekBar = (SeekBar) rootView.findViewById(R.id.video_music_time_seekbar);

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(TheApplication.getAppContext());
        musicPolicyEnabled = pm.getBoolean("music_policy", true);

        final Activity activity = getActivity();
        // Without a live Activity or a callback, an alert is shown and setup stops here, leaving
        // the labels and seek bar with their layout defaults and no seek listener.
        if (activity == null || activity.isFinishing())
        {
            AlertHelper.show("", activity, true);
            return;
        }

        if ( callback == null)
        {
            AlertHelper.show("", activity, true);
            return;
        }

        final String musicName = callback.getMusicName();
        // updateMusicViews returns at once in grid mode or while editing is locked, so the off
        // icon for the muted case is also set directly below.
        updateMusicViews();

        if (isMusicOff()) {
            Drawable replace = getResources().getDrawable(R.drawable.icon_musicoff);
            offButton.setCompoundDrawablesWithIntrinsicBounds(null, replace, null, null);
            offButton.setText(R.string.video_music_off);
        }

        if (musicName != null) {
            nameText.setText(musicName);
        }
        // Minutes are not wrapped at 60. Example: 75250 ms gives 75250/60000 = 1, (75250/1000)%60
        // = 15 and 75250%1000 = 250, shown as 01:15:250.
        minuteText.setText(twoDigitFormat.format(getCurrentPosition() / 60000) + ":"
                + twoDigitFormat.format((getCurrentPosition() / 1000) % 60) + ":"
                + threeDigitFormat.format(getCurrentPosition() % 1000));
        // Progress is the position as a rounded percentage of the duration, and a zero duration
        // maps to 0 instead of dividing by zero. Example: 20000 of 80000 ms gives 25.
        seekBar.setProgress(getTotalDuration() == 0 ? 0 : Math.round(getCurrentPosition() * 100f / (float) getTotalDuration()));
        seekBar.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the position read when the listener is built, so a touch that is released
            // without any user progress change seeks back to that value.
            private int position = getCurrentPosition();

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the finger lifts; during the drag, only the label
                // follows the thumb.
                AppConfig.isSeeking = false;
                if (callback != null)
                {
                    callback.seekTo(position);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (callback!= null)
                {
                    // Music state is updated with mute false and stop true as soon as the thumb is
                    // grabbed.
                    callback.updateMusicState(false, true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Turns the percentage back into milliseconds: progress 25 with a duration of
                    // 80000 ms gives 20000, shown as 00:20:000.
                    position = Math.round((float) progress / 100f * (float) getTotalDuration());
                    minuteText.setText(twoDigitFormat.format(position / 60000) + ":"
                            + twoDigitFormat.format((position / 1000) % 60) + ":"
                            + threeDigitFormat.format(position % 1000));
                }
            }
        });
    }

    /**
     * Shared end point of fastForward and rewind. It updates the music state with stop true,
     * rewrites the label, asks the callback to seek, then moves the seek bar to the matching
     * percentage.
     */
    private void seekToPosition(int position)
    {
        AppConfig.isSeeking = false;
        callback.updateMusicState(false,true);
        minuteText.setText(twoDigitFormat.format(position / 60000) + ":"
                + twoDigitFormat.format((position / 1000) % 60) + ":"
                + threeDigitFormat.format(position % 1000));
        if (callback != null) {
            callback.seekTo(position);
        }
        seekBar.setProgress(Math.round((float) position * 100f / (float) getTotalDuration()));
    }

    @Override
    public void onClick(View v) {
        // Only the off and reselect buttons are registered with this listener; any other id falls
        // to the default and does nothing.
        switch (v.getId()) {
            case R.id.video_music_off:
                final Activity activity = getActivity();
                // Clicks that arrive after the Activity has gone or while it is finishing are
                // ignored.
                if (activity == null || activity.isFinishing()) {
                    break;
                }
                toggleMusic();
                break;
            case R.id.video_music_reselect:
                // Reselect and remove both do nothing while the music is muted.
                if (isMusicOff()) {
                    break;
                }
                if(ImageContainer.getInstance().isVideoGridMode() || isEditingLocked())
                {
                    removeMusic();
                }
                else
                {
                    pickMusic();
                }
                break;
            default:

                break;
        }
    }

    /**
     * Mutes first, then clears the music path and start time held in ImageContainer, and only then
     * tells the host to remove the track. By the time the host's removeMusic runs, ImageContainer
     * no longer holds a path.
     */
    private void removeMusic()
    {

        callback.updateMusicState(true,false);

        ImageContainer.getInstance().setVideoMusicPath(null);
        ImageContainer.getInstance().setVideoMusicStartTime(0);
        callback.removeMusic();
    }

    /**
     * Clamps at the total duration by subtracting the interval from the total instead of adding it
     * to the start. Example: start 9800, total 10000 and interval 500 give 9800 <= 9500, which is
     * false, so the seek goes to 10000.
     */
    private void fastForward(int interval) {
        int startTime = getCurrentPosition();
        int totalDuration = getTotalDuration();
        int endTime = startTime <= totalDuration - interval ? startTime + interval : totalDuration;
        seekToPosition(endTime);
    }

    /**
     * Clamps at zero. Example: with an interval of 500, position 300 goes to 0 and position 1200
     * goes to 700.
     */
    private void rewind(int interval) {
        int currentTime = getCurrentPosition();
        int endTime = currentTime >= interval ? currentTime - interval : 0;
        seekToPosition(endTime);
    }

    /**
     * awaitingPermission blocks a second launch until the launcher's pre-launch callback or
     * onActivityResult clears it. The music state is updated with mute and stop both false here,
     * and again just before the launch.
     */
    private void pickMusic() {
        if (awaitingPermission) {
            return;
        }
        awaitingPermission = true;
        callback.updateMusicState(false,false);
        TrackSelectorLauncher.launch(getActivity(),
                new TrackSelectorLauncher.PreLaunchCallback() {
                    @Override public void onBeforeLaunch() {
                        awaitingPermission = false;
                        callback.updateMusicState(false, false);
                    }

                }, permissionRequestCode);
    }

    /**
     * The current muted flag is passed straight to setMusicOn, so the state flips: muted (true)
     * asks for music on, and playing (false) asks for it off.
     */
    private void toggleMusic() {
        updateMusicViews();
        boolean isMuuted = isMusicOff();
        callback.updateMusicState(false, false);
        callback.setMusicOn(isMuuted);
    }

    /**
     * Returns true on every call, so every grid-mode or locked branch in this class is taken.
     */
    private boolean isEditingLocked()
    {
        return true;
    }

    /**
     * Skipped entirely in grid mode or while editing is locked. When muted, it dims the reselect
     * and step icons to alpha 20 of 255 and the seek bar to 0.2, greys the texts and shows the off
     * label and icon. Otherwise it restores full alpha, white text and the on label and icon.
     */
    private void updateMusicViews()
    {
        if(ImageContainer.getInstance().isVideoGridMode() || isEditingLocked())
        {
            return;
        }
        boolean isMuuted = isMusicOff();
        if (isMuuted) {
            Drawable reselect = getResources().getDrawable(R.drawable.icon_music_reselect);
            reselect.setAlpha(20);
            reselectButton.setCompoundDrawablesWithIntrinsicBounds(null, reselect, null, null);
            Drawable subDrawable = getResources().getDrawable(R.drawable.backward);
            subDrawable.setAlpha(20);
            subButton.setCompoundDrawablesWithIntrinsicBounds(null, subDrawable, null, null);
            Drawable plusDrawable = getResources().getDrawable(R.drawable.forward);
            plusDrawable.setAlpha(20);
            plusButton.setCompoundDrawablesWithIntrinsicBounds(null, plusDrawable, null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ViewAlphaHelper.getInstance().setAlpha(seekBar, 0.2f);
            } else {
                Drawable seekDrawable = getResources().getDrawable(R.drawable.btn_slidebar);
                seekDrawable.setAlpha(20);
            }
            offButton.setText(R.string.video_music_off);
            offButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_musicoff), null, null);
            timeText.setTextColor(getResources().getColor(R.color.text_white_alpha));
            minuteText.setTextColor(getResources().getColor(R.color.text_white_alpha));
            reselectButton.setTextColor(getResources().getColor(R.color.text_white_alpha));
            nameText.setTextColor(getResources().getColor(R.color.text_white_alpha));
        } else {
            Drawable reselect = getResources().getDrawable(R.drawable.icon_music_reselect);
            reselect.setAlpha(255);
            reselectButton.setCompoundDrawablesWithIntrinsicBounds(null, reselect, null, null);
            Drawable subDrawable = getResources().getDrawable(R.drawable.backward);
            subDrawable.setAlpha(255);
            subButton.setCompoundDrawablesWithIntrinsicBounds(null, subDrawable, null, null);
            Drawable plusDrawable = getResources().getDrawable(R.drawable.forward);
            plusDrawable.setAlpha(255);
            plusButton.setCompoundDrawablesWithIntrinsicBounds(null, plusDrawable, null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ViewAlphaHelper.getInstance().setAlpha(seekBar, 1f);
            } else {
                Drawable seekDrawable = getResources().getDrawable(R.drawable.btn_slidebar);
                seekDrawable.setAlpha(255);
            }
            offButton.setText(R.string.video_music_on);
            offButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_music), null, null);
            timeText.setTextColor(getResources().getColor(R.color.text_white));
            timeText.setTextColor(getResources().getColor(R.color.text_white));
            minuteText.setTextColor(getResources().getColor(R.color.text_white));
            reselectButton.setTextColor(getResources().getColor(R.color.text_white));
            nameText.setTextColor(getResources().getColor(R.color.text_white));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before passing the result on, for any request and result code, so the reselect
        // button works again after the picker returns.
        awaitingPermission = false;
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // While muted, seek bar touches are consumed so the bar cannot move, and other views get
        // false so their normal handling runs. When the host reports the track as not seekable, a
        // toast is shown and the touch is consumed.
        if ( isMusicOff() ) {
            int id = view.getId();
            if (id == R.id.video_music_time_seekbar)
                return true;
            else
                return false;
        }else if ( !callback.isSeekable()) {
            WeakReference<Context> ref = new WeakReference<Context>(getActivity());
            ToastUtils.showToast(ref, getString(R.string.video_music_unseekable));
            return true;
        }

        // ACTION_DOWN on a step button highlights it and starts the repeating step with a 100 ms
        // first move. The matching UP or CANCEL restores the background and sends 3 or 4 to stop
        // the repeat.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                switch (view.getId()) {
                    case R.id.video_music_plus:
                        plusButton.setBackgroundResource(R.color.bg_popup_blue_selected);
                        if (callback.isSeekable()) {
                            Message messageToSend = android.os.Message.obtain();
                            messageToSend.what = 1;
                            messageToSend.arg1 = 100;
                            progressHandler.sendMessage(messageToSend);
                        }
                        return true;
                    case R.id.video_music_sub:
                        subButton.setBackgroundResource(R.color.bg_popup_blue_selected);
                        Message messageToSend2 = android.os.Message.obtain();
                        messageToSend2.what = 2;
                        messageToSend2.arg1 = 100;
                        progressHandler.sendMessage(messageToSend2);
                        return true;
                }
            }
            // Any other view, such as the seek bar, matches neither inner switch and falls through
            // from ACTION_DOWN to the return false below, so its own touch handling still runs.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                switch (view.getId()) {
                    case R.id.video_music_plus:
                        plusButton.setBackgroundResource(R.color.colourless);
                        progressHandler.sendEmptyMessage(3);
                        return true;
                    case R.id.video_music_sub:
                        subButton.setBackgroundResource(R.color.colourless);
                        progressHandler.sendEmptyMessage(4);
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * This fragment does not drive playback: the VideoPlayer methods ignore the given state and
     * report not playing, not prepared and not busy.
     */
    @Override
    public void setPlayState(VideoPlayer.PlayState state) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back asks the host to remove the music and reports the press as handled; with no
        // callback it returns false.
        if(callback != null)
        {
            callback.removeMusic();
            return true;
        }
        return false;
    }

    /**
     * Implemented by the host Activity. Positions and durations passing through it are in
     * milliseconds, as the label formatting and seekTo(int millisecond) show.
     */
    public interface MusicCallback {
        String getMusicName();
        int getCurrentPosition();
        int getTotalDuration();
        boolean isMusicOff();
        void removeMusic();
        void setMusicOn(boolean isMusicOn);
        void updateMusicState(boolean isMute ,boolean stop);
        boolean isSeekable();
        void seekTo(int millisecond);
    }

}
