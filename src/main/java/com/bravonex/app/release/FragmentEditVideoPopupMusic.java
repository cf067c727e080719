/*
 * A popup fragment for a video's background music. It shows the track name, the position as
 * mm:ss:mmm and a percent seek bar, and offers hold-to-repeat back and forward buttons, another
 * track pick (or removal in grid mode) and an on/off toggle. State is read from, and each edit
 * pushed to, the MusicPopupCallback supplied by newInstance. The ImageContainer singleton holds
 * grid mode, music-off and the music path. Holding a step button makes the handler move the
 * position and repost itself every 200 ms until release sends a stop message.
 */
package com.bravonex.app.release;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.bravonex.app.utils.TrackSelectorLauncher;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class FragmentEditVideoPopupMusic extends CommonBaseFragment implements
        View.OnClickListener, View.OnTouchListener
{
    /**
     * Two-digit padding is used for both the minutes and the seconds fields of the time label;
     * millisFormat pads the milliseconds to three digits.
     */
    private DecimalFormat secondsFormat = new DecimalFormat("00");
    private DecimalFormat millisFormat  = new DecimalFormat("000");
    /**
     * Set only by newInstance and not stored in arguments, so an instance created any other way
     * has no callback, and bindViews shows an alert and stops.
     */
    private MusicPopupCallback musicCallback;
    private RelativeLayout regionView;
    private TextView plusText;
    private TextView subText;
    private TextView reselectText;
    private TextView offText;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView minuteText;
    private TextView nameText;
    /**
     * Track length in milliseconds, used as the 100% end of the seek bar and as the upper clamp
     * for stepping.
     */
    private int totalDuration;
    /**
     * Current music position in milliseconds, kept between 0 and totalDuration by fastForward and
     * rewind.
     */
    private int currentPosition;
    private boolean musicOff;
    private boolean policyEnabled;
    /**
     * Blocks a second track-picker launch until onBeforeLaunch or onActivityResult clears it.
     */
    private boolean pendingRequest = false;
    private int requestCode = 43524;

    /**
     * The message codes are: 1 steps forward by arg1 ms and reposts, 2 steps back by arg1 ms and
     * reposts, 3 cancels pending 1s and 4 cancels pending 2s. The first step is 100 ms and each
     * repeat is 500 ms every 200 ms, so holding forward for about one second moves roughly 100 + 5
     * × 500 = 2600 ms.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int delay = 200;
            switch (msg.what)
            {
            case 2:
                rewind(msg.arg1);

                // Each step schedules the next, so the loop ends only when message 4 removes the
                // pending repeat.
                Message message = Message.obtain();
                message.what = 2;
                message.arg1 = 500;
                sendMessageDelayed(message, delay);
                break;
            case 1:
                fastForward(msg.arg1);

                message = Message.obtain();
                message.what = 1;
                message.arg1 = 500;
                sendMessageDelayed(message, delay);
                break;
            case 3:
                // This runs on the same thread after any in-progress step has reposted, so the
                // repost is the message removed here.
                removeMessages(1);
                break;
            case 4:
                removeMessages(2);
                break;
            }
        }
    };

    public static FragmentEditVideoPopupMusic newInstance(
            MusicPopupCallback musicCallback,
            int requestCode)
    {
        FragmentEditVideoPopupMusic instance = new FragmentEditVideoPopupMusic();
        instance.musicCallback = musicCallback;
        instance.requestCode = requestCode;
        return instance;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootview = inflater.inflate(R.layout.fragment_video_popup_music, null);
        
        bindViews(rootview);
        return rootview;
    }

    private void bindViews(View view)
    {
        this.plusText = (TextView) view.findViewById(R.id.video_music_plus);
        this.subText = (TextView) view.findViewById(R.id.video_music_sub);
        this.reselectText = (TextView) view.findViewById(R.id.video_music_reselect);
        this.offText = (TextView) view.findViewById(R.id.video_music_off);
        regionView = (RelativeLayout) view.findViewById(R.id.video_music_region);
        // Consumes every touch in the popup region after the region's default handling, so touches
        // do not reach views beneath it.
        regionView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.onTouchEvent(event);
                return true;
            }
        });
        this.reselectText.setOnClickListener(this);
        this.offText.setOnClickListener(this);

        // Recharacterize when in grid mode
        if (ImageContainer.getInstance().isVideoGridMode()) {
            // In grid mode the reselect button becomes a remove button and the off toggle is
            // hidden; onClick routes it to removeMusic.
            Drawable drawable = this.getResources().
                    getDrawable(R.drawable.icon_edit_delete);
            this.reselectText.setCompoundDrawablesWithIntrinsicBounds(null,
                    drawable, null, null);
            this.reselectText.setText(R.string.remove_text);
            this.offText.setVisibility(View.GONE);
        }

        this.plusText.setOnTouchListener(this);
        this.subText.setOnTouchListener(this);

        this.timeText = (TextView) view.findViewById(R.id.video_music_time);
        this.minuteText = (TextView) view.findViewById(R.id.video_music_time_minute);
        this.nameText = (TextView) view.findViewById(R.id.video_music_name);
        this.seekBar = ((SeekBar) view.findViewById(R.id.video_music_time_seekbar));

        policyEnabled = PreferenceManager.getDefaultSharedPreferences(TheApplication.getAppContext())
                .getBoolean("music_policy", true);

        Activity activity = getActivity();
        // Shows an alert with an empty message and returns before the name, time label and seek
        // bar listeners are set up.
        if (null == activity || activity.isFinishing())
        {
            AlertHelper.showAlert("", activity, true);
            return;
        }
        if (null == this.musicCallback)
        {
            AlertHelper.showAlert("", activity, true);
            return;
        }

        String musicName = this.musicCallback.getMusicName();
        this.totalDuration = this.musicCallback.getMaxDuration();
        this.musicOff = this.musicCallback.isMusicOff();
        updateViewStyle();
        if (musicOff)
        {
            Drawable offdrawable = getResources().getDrawable(R.drawable.icon_musicoff);
            this.offText
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null, offdrawable, null, null);
            this.offText.setText(R.string.video_music_off);
        }
        currentPosition = this.musicCallback.getMusicPosition();
        if (null != musicName)
        {
            nameText.setText(musicName);
        }
        // Example: 75432 ms gives 75432/60000 = 1, then 75432/1000 % 60 = 15, then 432, which
        // shows as "01:15:432".
        this.minuteText.setText(secondsFormat.format(currentPosition / 60000) + ":"
                + secondsFormat.format(currentPosition / 1000 % 60) + ":"
                + millisFormat.format(currentPosition % 1000));
        // Position as a percent of the track, with a guard against a zero duration. For example,
        // 30000 of 120000 ms gives progress 25.
        this.seekBar.setProgress(totalDuration == 0 ? 0 : Math.round(currentPosition * 100.0F / totalDuration));
        this.seekBar.setOnTouchListener(this);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Ending a drag clears the global playing flag and resets the playback offset to
                // 0.
                AppConfig.isMusicPlaying = false;
                if (musicCallback != null)
                {
                    musicCallback.setPlaybackOffset(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (musicCallback != null)
                {
                    // Playback is paused while the bar is dragged.
                    musicCallback.setPlayerState(false, true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    // Converts the percent back to milliseconds, so dragging resolves to 1% of the
                    // track; for example, 25 of 120000 gives 30000.
                    currentPosition = Math.round(progress / 100.0F * totalDuration);
                    minuteText.setText(secondsFormat.format(currentPosition / 60000) + ":"
                            + secondsFormat.format(currentPosition / 1000 % 60) + ":"
                            + millisFormat.format(currentPosition % 1000));
                    if (musicCallback != null)
                    {
                        musicCallback.setMusicPosition(currentPosition);
                    }
                }
            }
        });
    }

    /**
     * Runs after every step. It pauses playback, resets the offset in grid mode, updates the
     * label, pushes the position and moves the bar. When totalDuration is 0, fastForward clamps
     * the position to 0, and the float 0/0 is NaN, which Math.round turns into 0.
     */
    private void refreshPlayback()
    {
        AppConfig.isMusicPlaying = false;
        musicCallback.setPlayerState(false, true);
        if (ImageContainer.getInstance().isVideoGridMode()) {
            musicCallback.setPlaybackOffset(0);
        }
        minuteText.setText(secondsFormat.format(currentPosition / 60000) + ":"
                + secondsFormat.format(currentPosition / 1000 % 60) + ":"
                + millisFormat.format(currentPosition % 1000));
        musicCallback.setMusicPosition(currentPosition);
        int progress = Math.round(currentPosition * 100.0F / totalDuration);
        seekBar.setProgress(progress);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.video_music_reselect:
            // While music is off, the reselect or remove button does nothing.
            if (musicOff)
            {
                return;
            }
            if (ImageContainer.getInstance().isVideoGridMode()) {
                removeMusic();
            } else {
                pickMusic();
            }
            break;
        case R.id.video_music_off:
            Activity activity = getActivity();
            if (null == activity || activity.isFinishing())
            {
                return;
            }
            // The toggle runs only while the activity is alive.
            toggleMusicOff();
            break;
        }
    }

    /**
     * Stops the player, clears the stored path and start time, and then lets the callback drop the
     * track and reset the offset.
     */
    private void removeMusic()
    {
        musicCallback.setPlayerState(true, false);

        ImageContainer.getInstance().setVideoMusicPath(null);

        ImageContainer.getInstance().setVideoMusicStartTime(0);
        musicCallback.removeMusic();
        musicCallback.setPlaybackOffset(0);
    }

    private void fastForward(int incremental)
    {
        // Compares against totalDuration - incremental so the step never overshoots. For example,
        // total 10000 with position 9800 and step 500: 9800 <= 9500 fails, so the position becomes
        // 10000.
        if (currentPosition <= totalDuration - incremental)
        {
            currentPosition += incremental;
        }
        else
        {
            currentPosition = totalDuration;
        }
        refreshPlayback();
    }

    private void rewind(int incremental)
    {
        // Clamps at zero. For example, position 300 with step 500 becomes 0.
        if (currentPosition >= incremental)
        {
            currentPosition -= incremental;
        }
        else
        {
            currentPosition = 0;
        }
        refreshPlayback();
    }


    private void pickMusic()
    {
        if (pendingRequest) {
            return;
        }
        pendingRequest = true;

        musicCallback.setPlayerState(false, false);

        // Opens the track selector with this fragment's requestCode. Just before launch, the flag
        // is cleared and the player state is set again.
        TrackSelectorLauncher.launch(getActivity(), new TrackSelectorLauncher.PreLaunchCallback() {
            @Override
            public void onBeforeLaunch() {
                pendingRequest = false;
                musicCallback.setPlayerState(false, false);
            }
        }, requestCode);
    }

    private void toggleMusicOff()
    {
        // Flips the flag, restyles the views, updates the player and callback, clears the global
        // playing flag and stores the new value in the container.
        musicOff = !musicOff;
        updateViewStyle();

        musicCallback.setPlayerState(false, false);
        musicCallback.setMusicOff(musicOff);
        AppConfig.isMusicPlaying = false;

        ImageContainer.getInstance().setVideoMusicOff(musicOff);
    }

    private void updateViewStyle()
    {
        // Don't handle style changes if in grid mode
        if (ImageContainer.getInstance().isVideoGridMode()) {
            return;
        }

        // In the off state, icons are drawn at alpha 20 of 255, the seek bar at 0.2 and the texts
        // in the translucent colour; the on branch restores full opacity and the white colour.
        if (musicOff)
        {
            Drawable reselectDrawable = getResources().getDrawable(R.drawable.icon_music_reselect);
            reselectDrawable.setAlpha(20);
            this.reselectText.setCompoundDrawablesWithIntrinsicBounds(
                    null, reselectDrawable, null, null);
            Drawable backDrawable = getResources().getDrawable(R.drawable.backward);
            backDrawable.setAlpha(20);
            this.subText.setCompoundDrawablesWithIntrinsicBounds(
                    null, backDrawable, null, null);
            Drawable forwardDrawable = getResources().getDrawable(R.drawable.forward);
            forwardDrawable.setAlpha(20);
            this.plusText.setCompoundDrawablesWithIntrinsicBounds(
                    null, forwardDrawable, null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                ViewAlphaHelper.getInstance().setAlpha(this.seekBar, 0.2f);
            }
            else
            {
                getResources().getDrawable(R.drawable.btn_slidebar).setAlpha(20);
            }
            this.offText.setText(R.string.video_music_off);
            Drawable offDrawable = getResources().getDrawable(R.drawable.icon_musicoff);
            this.offText.setCompoundDrawablesWithIntrinsicBounds(
                    null, offDrawable, null, null);
            this.timeText.setTextColor(getResources().getColor(R.color.text_white_alpha));
            this.minuteText.setTextColor(getResources().getColor(R.color.text_white_alpha));
            this.reselectText.setTextColor(getResources().getColor(R.color.text_white_alpha));
            this.nameText.setTextColor(getResources().getColor(R.color.text_white_alpha));
        }
        else
        {
            Drawable reselectDrawable = getResources().getDrawable(R.drawable.icon_music_reselect);
            reselectDrawable.setAlpha(255);
            this.reselectText.setCompoundDrawablesWithIntrinsicBounds(
                    null, reselectDrawable, null, null);
            Drawable backDrawable = getResources().getDrawable(R.drawable.backward);
            backDrawable.setAlpha(255);
            this.subText.setCompoundDrawablesWithIntrinsicBounds(
                    null, backDrawable, null, null);
            Drawable forwardDrawable = getResources().getDrawable(R.drawable.forward);
            forwardDrawable.setAlpha(255);
            this.plusText.setCompoundDrawablesWithIntrinsicBounds(
                    null, forwardDrawable, null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                ViewAlphaHelper.getInstance().setAlpha(this.seekBar, 1.0f);
            }
            else
            {
                getResources().getDrawable(R.drawable.btn_slidebar).setAlpha(255);
            }
            this.offText.setText(R.string.video_music_on);
            Drawable offDrawable = getResources().getDrawable(R.drawable.icon_music);
            this.offText.setCompoundDrawablesWithIntrinsicBounds(
                    null, offDrawable, null, null);
            this.timeText.setTextColor(getResources().getColor(R.color.text_white));
            this.timeText.setTextColor(getResources().getColor(R.color.text_white));
            this.minuteText.setTextColor(getResources().getColor(R.color.text_white));
            this.reselectText.setTextColor(getResources().getColor(R.color.text_white));
            this.nameText.setTextColor(getResources().getColor(R.color.text_white));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Clears the pick guard for any returned result, whatever its request code.
        pendingRequest = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // With music off, seek-bar touches are consumed so the bar cannot be dragged, while other
        // views get false and keep their own handling.
        if (musicOff)
        {
            return v.getId() == R.id.video_music_time_seekbar;
        }
        // For a track that cannot be seeked, every touch on these views shows a toast and is
        // consumed, including seek-bar drags.
        if (!musicCallback.isSeekable())
        {
            ToastUtils.showToast(new WeakReference<Context>(getActivity()), getString(R.string.video_music_unseekable));
            return true;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.video_music_plus:
                        this.plusText.setBackgroundResource(R.color.bg_popup_blue_selected);

                        if (!musicCallback.isSeekable()) {
                            return true;
                        }

                        // The first step is 100 ms and is sent at once; the handler's repeats use
                        // 500 ms.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 100;
                        this.handler.sendMessage(msg);
                        return true;
                    case R.id.video_music_sub:
                        this.subText.setBackgroundResource(R.color.bg_popup_blue_selected);

                        Message msg2 = Message.obtain();
                        msg2.what = 2;
                        msg2.arg1 = 100;
                        this.handler.sendMessage(msg2);
                        return true;
                }
                break;
            // Up and cancel fall through to the switch below, which restores the button background
            // and sends the matching stop message.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                // Moves and other actions are not consumed.
                return false;
        }
        // Also reached when the seek bar gets ACTION_DOWN; no case matches, so false lets the bar
        // handle its own drag.
        switch (v.getId()) {
            case R.id.video_music_plus:
                this.plusText.setBackgroundResource(R.color.colourless);
                this.handler.sendEmptyMessage(3);
                return true;
            case R.id.video_music_sub:
                this.subText.setBackgroundResource(R.color.colourless);
                this.handler.sendEmptyMessage(4);
                return true;
        }
        return false;
    }

    /**
     * The channel the popup reads its starting state from and sends every edit to; positions and
     * durations are in milliseconds, as the time-label formatting shows.
     */
    public static abstract interface MusicPopupCallback
    {

        public abstract int getMaxDuration();

        public abstract void setMusicPosition(int position);

        public abstract void setMusicOff(boolean off);

        public abstract int getMusicPosition();

        public abstract boolean isMusicOff();

        public abstract void removeMusic();

        public abstract String getMusicName();

        public abstract boolean isSeekable();

        public abstract void setPlaybackOffset(int offset);

        public abstract void setPlayerState(boolean stop, boolean pause);
    }
}
