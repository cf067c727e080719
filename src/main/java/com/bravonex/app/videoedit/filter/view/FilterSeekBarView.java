/*
 * Wraps a SeekBar with an optional value tip that follows the thumb while dragging. A bias offsets
 * shown values from raw progress: the listener receives progress plus bias, and setSeekBarProgress
 * subtracts the bias. For example, with a bias of -50 and a max of 100, setSeekBarProgress(0)
 * moves the thumb to 50, and a raw progress of 100 is reported as 50. The tip is only visible
 * between start and stop of touch tracking.
 */
package com.bravonex.app.videoedit.filter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.baselib.util.AppLog;

public class FilterSeekBarView extends LinearLayout {
    private SeekBar seekBar;
    /**
     * Offset added to raw progress for reported values. It must be set before setSeekBarProgress,
     * because that call subtracts it right away.
     */
    private int bias = 0;
    private FilterSeekBarListener listener;
    private Context context;
    private TextView tipView;
    private RelativeLayout infoArea;
    private int sideMargin;
    private boolean showTip = true;

    public FilterSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.FilterSeekBarView, 0, 0);
        try {
            // Index 0 is the first attribute of the FilterSeekBarView styleable. It defaults to
            // true, and a read failure keeps the true default.
            showTip = array.getBoolean(0, true);
        } catch (Exception e) {
            AppLog.debug("error while retrieving attributes");
        }
        // Must run after showTip is read, because showTip decides whether the tip views are looked
        // up at all.
        initView(context);
        // Dividing the pixel dimension by screen density gives the resource's dp value, and the
        // tip placement uses that number as a pixel offset.
        sideMargin = (int) (getResources().getDimension(R.dimen.cloudlib_dp30)
                / getResources().getDisplayMetrics().density);
    }

    public void setSeekBarInferface(FilterSeekBarListener listener) {
        this.listener = listener;
    }

    public void setSeekBarMax(int max) {
        if (seekBar != null) {
            seekBar.setMax(max);
        }
    }

    public void setSeekBarProgress(int value) {
        if (seekBar != null) {
            seekBar.setProgress(value - bias);
        }
    }

    /**
     * Raw progress without the bias, unlike the values given to the listener.
     */
    public int getSeekBarProgress() {
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    public void setSeekBarBias(int bias) {
        this.bias = bias;
    }

    private void initView(Context context) {
        this.context = context;
        LinearLayout parent = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.filter_seekbar, this, true);
        seekBar = parent.findViewById(R.id.roidapp_imagelib_seek_bar);
        seekBar.setOnSeekBarChangeListener(createSeekBarListener());
        // When tips are off, infoArea stays null and every listener callback skips the tip work.
        if (showTip) {
            tipView = parent.findViewById(R.id.seekbar_text_tip);
            infoArea = parent.findViewById(R.id.seekbar_info_area);
        }
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user and programmatic changes alike, because fromUser is not checked.
                int value = progress + bias;
                if (infoArea != null) {
                    tipView.setText(String.valueOf(value));
                    // keep the tip centered above the thumb position
                    int width = seekBar.getRight() - seekBar.getLeft();
                    int progressWidth = width - sideMargin * 2;
                    // Maps progress onto the track between the side margins. For example, width
                    // 600, sideMargin 30, left 0 and progress 50 of 100 give 540 × 50 / 100 + 0 +
                    // 30 = 300, and the tip is then shifted left by half its width to center it.
                    // The seek bar's max must be above zero while the tip is shown.
                    int x = progressWidth * seekBar.getProgress() / seekBar.getMax() + seekBar.getLeft() + sideMargin;
                    infoArea.setX(x - infoArea.getWidth() / 2);
                }
                if (listener != null) {
                    listener.onValueChanged(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (infoArea != null) {
                    infoArea.setVisibility(VISIBLE);
                }
                if (listener != null) {
                    listener.onTrackingStarted();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (infoArea != null) {
                    infoArea.setVisibility(GONE);
                }
                if (listener != null) {
                    listener.onTrackingStopped(seekBar);
                }
            }
        };
    }


    /**
     * onValueChanged receives biased values. onTrackingStopped receives the SeekBar itself, whose
     * progress is raw and carries no bias.
     */
    public interface FilterSeekBarListener {

        void onValueChanged(int value);

        void onTrackingStarted();

        void onTrackingStopped(SeekBar seekBar);
    }
}
