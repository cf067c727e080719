/*
 * Lets the user set how long each slideshow frame is shown, using a seek bar, press-and-hold
 * faster and slower buttons, and a reset button. bindViews reads the clip count and per-clip
 * duration from the editor on the host activity, derives a seek range in total milliseconds, and
 * wires the controls. Each path that changes timeValue passes it to the editor through
 * setClipDuration. The seek bar works in total slideshow time while timeValue is time per frame,
 * so values are converted through segmentCount and msPerProgress. When the editor's type is a
 * transition type, the controls are dimmed and touches only show a toast.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.common.AlertHelper;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.ViewAlphaHelper;
import com.bravonex.app.slideshow.core.SlideshowItem;
import com.bravonex.app.slideshow.core.SlideshowSession;
import com.bravonex.app.slideshow.core.TemplateConfig;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.videolib.core.MvTypeUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * Popup that sets how long every frame is shown.
 */
public class FragmentEditVideoPopupTime extends CommonBaseFragment implements View.OnClickListener, View.OnTouchListener{

    private EditorActivity activity;
    private TextView slowerText;
    private TextView fasterText;
    private TextView timeText;
    private SeekBar seekBar;
    private LinearLayout resetButton;
    /**
     * Duration of one frame in milliseconds; the seek bar, the hold buttons and reset all write it
     * before handing it to the editor.
     */
    private int timeValue;
    /**
     * Number of frames that share the adjustable time; starts as the clip count and loses one for
     * each cover found in computeCurrentTime, so that call must come before the range is derived
     * from it.
     */
    private int segmentCount;
    private ActivityCleaner timelineEditor;
    /**
     * Per-frame ceiling for the slower button in milliseconds; replaced by 30000 / segmentCount
     * when five seconds per frame would total no more than 30 s, e.g. 4 frames allow 7500.
     */
    private int maxTime = 5000;
    /**
     * Total-time bounds in milliseconds that seek progress 0 and 100 map to.
     */
    private int maxProgressMs = 0;
    private int minProgressMs = 0;
    /**
     * Total milliseconds per seek step, derived from (max - min) / 100.
     */
    private float msPerProgress = 0;

    @Override
    public void onAttach(Activity activity) {
        // The editor is looked up here and again in bindViews, which re-reads it from getActivity
        // when it was not found or the activity is finishing.
        this.activity = (EditorActivity) activity;
        if(((EditorActivity)activity).currentEditor instanceof ActivityCleaner) {
            timelineEditor = (ActivityCleaner) ((EditorActivity) activity).currentEditor;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View childView = inflater.inflate(R.layout.fragment_video_popup_time,
                null);
        bindViews(childView);
        return childView;
    }

    /**
     * Controls are locked when the editor's mvType is a transition type; without an editor they
     * stay unlocked.
     */
    private boolean isLocked() {
        if (timelineEditor != null) {
            return MvTypeUtils.isTransitionType(timelineEditor.mvType);
        }
        return false;
    }

    /**
     * Sets the icon as the label's top drawable and dims both the text and the icon (alpha 50 of
     * 255) when locked; otherwise both are fully opaque.
     */
    private void applyIconStyle(int iconRes, TextView textView) {
        Drawable drawable = getResources().getDrawable(iconRes);
        if (isLocked()) {
            textView.setTextColor(getResources().getColor(R.color.text_white_alpha));
            if(drawable!=null) {
                drawable.setAlpha(50);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        } else {
            textView.setTextColor(getResources().getColor(R.color.text_white));
            if(drawable!=null) {
                drawable.setAlpha(255);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        }
    }

    private void setupSpeedControls(View contentView) {
        applyIconStyle(R.drawable.icon_fast, (TextView) contentView.findViewById(R.id.video_time_faster));
        applyIconStyle(R.drawable.icon_slow, (TextView) contentView.findViewById(R.id.video_time_slower));

        // When locked, the seek bar and reset button fade to 20% and the seek bar gets this
        // fragment as its touch listener, whose onTouch shows a toast and consumes the event so
        // the thumb cannot move.
        if (isLocked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ViewAlphaHelper.getInstance().setAlpha(seekBar, 0.2f);
                ViewAlphaHelper.getInstance().setAlpha(resetButton, 0.2f);
            } else {
                // Before Honeycomb the views are not faded; instead the drawables loaded from
                // resources get alpha 20.
                getResources().getDrawable(R.drawable.btn_seekbar).setAlpha(20);
                getResources().getDrawable(R.drawable.bg_popup_blue_splite_right).setAlpha(20);
            }
            seekBar.setOnTouchListener(this);
        } else {
            seekBar.setEnabled(true);
        }
    }

    /**
     * Binds the time control views and sets up the seek range.
     * @param v the inflated popup view
     */
    private void bindViews(View v) {
        timeText = (TextView) v.findViewById(R.id.video_time);
        seekBar = (SeekBar) v.findViewById(R.id.video_time_seekbar);
        fasterText = (TextView) v.findViewById(R.id.video_time_faster);
        slowerText = (TextView) v.findViewById(R.id.video_time_slower);
        resetButton = (LinearLayout) v.findViewById(R.id.video_time_reset);
        resetButton.setOnClickListener(this);
        fasterText.setOnTouchListener(this);
        slowerText.setOnTouchListener(this);

        // Lock touch events of background area to prevent clicking through.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.onTouchEvent(event);
                return true;
            }
        });

        // Get time line editor.
        if(timelineEditor == null || activity == null || activity.isFinishing()) {
            activity = (EditorActivity) getActivity();
            if(activity == null || activity.isFinishing()) {
                AlertHelper.reportError("", activity, true);
                return;
            }
            if(activity.currentEditor instanceof ActivityCleaner) {
                timelineEditor = (ActivityCleaner) activity.currentEditor;
            }
            if(timelineEditor == null) {
                AlertHelper.reportError("", activity, true);
                return;
            }
        }

        segmentCount = timelineEditor.clips.length;
        // timeValue starts from the editor's per-clip duration.
        this.timeValue = timelineEditor.clipDuration;
        // Takes the head and tail clips out of segmentCount before the range is set from it.
        float currentMs = computeCurrentTime();

        // In locked mode the range is a fixed 0..30 and the thumb is centred below; otherwise each
        // frame may go down to 300 ms, so the total floor is segmentCount * 300.
        if(isLocked()) {
            maxProgressMs = 30;
            minProgressMs = 0;
        } else {
            minProgressMs = segmentCount * 300;
            if (segmentCount * 5000 <= 30000) {
                // Allow up to 30 s in total when 5 s per frame would stay below that.
                maxTime = 30000 / segmentCount;
                maxProgressMs = 30000;
            } else {
                // With more than six frames the ceiling is five seconds each, e.g. 8 frames give a
                // range of 2400..40000 ms.
                maxProgressMs = segmentCount * 5000;
            }
        }

        float currentTime;

        // For 4 frames: min 1200, max 30000, so (30000 - 1200) / 100 = 288 ms of total time per
        // progress step.
        msPerProgress = (maxProgressMs - minProgressMs) / 100;

        if (isLocked()) {
            currentTime = 15.0f;
        } else {
            // Converts total milliseconds to seconds, rounded half-up to one decimal, e.g. 15640
            // ms shows 15.6.
            BigDecimal big = new BigDecimal(currentMs / 1000);
            String formatTime = big.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue()+"";
            currentTime = Float.parseFloat(formatTime);
        }

        String tStr = currentTime + "";
        timeText.setText(tStr);

        if (isLocked()) {
            // The thumb sits in the middle while locked, matching the fixed 15.0 s label.
            seekBar.setProgress(seekBar.getMax()/2);
        } else {
            setSeekBarProgress(currentTime);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The shared seeking flag is reset when the drag ends.
                AppConfig.isSeeking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses as soon as a drag begins, before any duration change.
                timelineEditor.pausePlayback(false, true);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    // Progress maps to a total time that is split evenly across the frames; for 4
                    // frames at progress 50, (1200 + 14400) / 4 = 3900 ms per frame.
                    timeValue = (minProgressMs + Math.round(progress * msPerProgress))
                            / segmentCount;
                    // The label uses the exact range rather than msPerProgress, e.g. 28800 * 50 /
                    // 100 + 1200 = 15600 ms, shown as 15.6.
                    float tempMms = ((maxProgressMs - minProgressMs) * progress / 100f) + minProgressMs;

                    BigDecimal big = new BigDecimal(tempMms / 1000);
                    String showValue = big.setScale(1,BigDecimal.ROUND_HALF_UP)
                            +"";
                    timeText.setText(showValue);
                    // Every user move pushes the new per-frame duration to the editor at once.
                    timelineEditor.setClipDuration(timeValue);
                }
            }
        });

        setupSpeedControls(v);
    }

    // Head and tail clips keep their own durations and are not counted as segments.
    private float computeCurrentTime() {
        // Returns total milliseconds as cover durations plus timeValue for each remaining frame,
        // e.g. covers of 2000 and 1500 ms with 6 clips at 3000 ms give 3500 + 3000 * 4 = 15500;
        // each call lowers segmentCount again, so it runs once.
        float currentTime = 0f;
        SlideshowItem item = SlideshowSession.getInstance().getItem();
        if (item != null) {
            TemplateConfig t = item.getConfig();
            if (t != null) {
                float frontStartTs = 0;
                float backEndTs = 0;
                if (t.getFrontCover() != null) {
                    frontStartTs = t.getFrontCover().getDuration();
                    segmentCount--;
                }
                if (t.getBackCover() != null) {
                    backEndTs = t.getBackCover().getDuration();
                    segmentCount--;
                }
                currentTime = frontStartTs + backEndTs + timeValue * segmentCount;
            }
        } else {
            // Without a session item no covers are known, so every clip counts as a frame.
            currentTime = timeValue * segmentCount;
        }
        return currentTime;
    }

    /**
     * Applies a button or reset change: stops seeking, pauses playback, shows timeValue *
     * segmentCount as the total (e.g. 3900 ms * 4 = 15.6 s), hands the duration to the editor,
     * then moves the thumb to match.
     */
    private void updateTimeDisplay() {
        AppConfig.isSeeking = false;
        timelineEditor.pausePlayback(false, true);
        float value = new BigDecimal(timeValue / 1000f * segmentCount)
                .setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();
        timeText.setText(value + "");
        timelineEditor.setClipDuration(timeValue);

        setSeekBarProgress(value);
    }

    /**
     * Inverse of the progress mapping: with 4 frames, 15.6 s gives (15600 - 1200) / 288 = 50.
     */
    private void setSeekBarProgress(float value) {
        float timeMinus = (segmentCount * 300);
        int progress = Math.round((value * 1000 - timeMinus) / msPerProgress);
        seekBar.setProgress(progress);
    }

    /**
     * Drives press-and-hold: messages 1 and 2 step the duration down or up by arg1, then re-post
     * themselves with a 50 ms step after 200 ms; messages 3 and 4 remove the pending repeat of 1
     * or 2, which ends the loop.
     */
    private Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    decreaseTime(msg.arg1);
                    Message longMsg1 = Message.obtain();
                    longMsg1.what = 1;
                    longMsg1.arg1 = 50;
                    sendMessageDelayed(longMsg1, 200);
                    break;
                case 2:
                    increaseTime(msg.arg1);
                    Message longMsg2 = Message.obtain();
                    longMsg2.what = 2;
                    longMsg2.arg1 = 50;
                    sendMessageDelayed(longMsg2, 200);
                    break;
                case 3:
                    removeMessages(1);
                    break;
                case 4:
                    removeMessages(2);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_time_reset:
                if (isLocked()) {
                    ToastUtils.showToast(new WeakReference<Context>(activity)
                    , getString(R.string.not_support_change_time_transition));
                } else {
                    // Reset spreads 30 s over the frames, e.g. 4 frames get 7500 ms each.
                    timeValue = Math.round(30000 / segmentCount);
                    updateTimeDisplay();
                }
                break;
            // For a seek bar click, locked mode shows the same toast; otherwise nothing happens.
            case R.id.video_time_seekbar:
                if (isLocked()) {
                    ToastUtils.showToast(new WeakReference<Context>(activity)
                            , getString(R.string.not_support_change_time_transition));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Floor of 300 ms: each step subtracts moveTime while the duration is above 300, otherwise
     * sets it to 300; the result is then shown and applied.
     */
    private void decreaseTime(int moveTime) {
        int time = timeValue;
        if (time > 300) {
            timeValue = time - moveTime;
        } else {
            timeValue = 300;
        }
        updateTimeDisplay();
    }

    /**
     * Ceiling of maxTime: each step adds moveTime while below it, otherwise sets the duration to
     * maxTime.
     */
    private void increaseTime(int moveTime) {
        int time = timeValue;
        if (time < maxTime) {
            timeValue = time + moveTime;
        } else {
            timeValue = maxTime;
        }
        updateTimeDisplay();
    }

    /**
     * Handles the hold buttons and, when locked, the seek bar; a locked control only shows a toast
     * and consumes the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isLocked()) {
            ToastUtils.showToast(new WeakReference<Context>(activity),
                    getString(R.string.not_support_change_time_transition));
            return true;
        }
        switch (event.getAction()) {
            // Returning true on down keeps this view receiving the matching up or cancel, which
            // stops the repeat; the faster label shortens each frame (message 1) and the slower
            // label lengthens it (message 2), starting with a 20 ms step.
            case MotionEvent.ACTION_DOWN:
                Message message;
                switch (view.getId()) {
                    case R.id.video_time_faster:
                        fasterText.setBackgroundResource(R.color.bg_popup_blue_selected);
                        message = Message.obtain();
                        message.what = 1;
                        message.arg1 = 20;
                        repeatHandler.sendMessage(message);
                        return true;
                    case R.id.video_time_slower:
                        slowerText.setBackgroundResource(R.color.bg_popup_blue_selected);
                        message = Message.obtain();
                        message.what = 2;
                        message.arg1 = 20;
                        repeatHandler.sendMessage(message);
                        return true;
                    default:
                        return false;
                }
            // Release or cancel clears the highlight and stops that button's repeat through
            // message 3 or 4.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                switch (view.getId()) {
                    case R.id.video_time_faster:
                        fasterText.setBackgroundResource(R.color.colourless);
                        repeatHandler.sendEmptyMessage(3);
                        return true;
                    case R.id.video_time_slower:
                        slowerText.setBackgroundResource(R.color.colourless);
                        repeatHandler.sendEmptyMessage(4);
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }
}
