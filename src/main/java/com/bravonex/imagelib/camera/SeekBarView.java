/*
 * Wraps a SeekBar from the custom_seekbar layout with a floating text label and a value offset.
 * Values seen by callers are shifted by biasValue: setSeekBarProgress subtracts it before storing,
 * and onProgressChanged adds it back before showing the label and calling SeekBarListener. The
 * label area appears while the user drags, disappears on release and is moved sideways to follow
 * the thumb. Set the bias before setting progress, because the stored position uses the bias in
 * force at that moment.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.imagelib.R;

public class SeekBarView extends LinearLayout {

    /**
     * 显示进度
     */
    private TextView tipText;
    /**
     * 真正的seekBar
     */
    private SeekBar seekBar;
    /**
     * 文字的background
     */
    private RelativeLayout infoArea;
    private Context context;
    /**
     * 接口
     */
    private SeekBarListener listener;
    /**
     * 偏移量
     */
    private int biasValue = 0;

    public SeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 设置进度监听
     *
     * @param barListener
     */
    public void setSeekBarInferface(SeekBarListener barListener) {
        this.listener = barListener;
    }

    /**
     * 设置最大值
     *
     * @param max
     */
    public void setSeekBarMax(int max) {
        if (seekBar != null) {
            seekBar.setMax(max);
        }
    }

    /**
     * 设置当前进度
     *
     * @param value
     */
    public void setSeekBarProgress(int value) {
        if (seekBar != null) {
            // Example: with bias -50 and value 20, the bar stores 70, and the label later shows 70
            // + (-50) = 20. setSeekBarMax takes the raw range, not the biased one.
            seekBar.setProgress(value - biasValue);
        }
    }

    /**
     * 获取当前进度
     */
    public int getSeekBarProgress() {
        // Returns the raw bar position, without biasValue added back.
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    /**
     * 设置进度值的偏移量
     */
    public void setSeekBarBias(int value) {
        this.biasValue = value;
    }

    private void initView(Context context) {
        this.context = context;
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_seekbar, this, true);
        seekBar = linearLayout.findViewById(R.id.roidapp_imagelib_seek_bar);
        seekBar.setOnSeekBarChangeListener(createSeekBarListener());
        tipText = linearLayout.findViewById(R.id.seekbar_text_tip);
        infoArea = linearLayout.findViewById(R.id.seekbar_info_area);
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

                i += biasValue;
                if (infoArea != null) {
                    // The dimension in pixels is divided by screen density, giving its dp value,
                    // which is then used as a pixel inset at each end of the track.
                    int drawableWidth = (int) (getResources().getDimension(R.dimen.cloudlib_dp30) / getResources().getDisplayMetrics().density);
                    tipText.setText(i + "");
                    int seekRealWidth = seekBar.getRight() - seekBar.getLeft() - 2 * drawableWidth;
                    // Integer math, so the max must be above 0. Example: a 600 px bar with inset
                    // 30 and progress 25 of 100 gives a 540 px track, an offset of 135 and a
                    // centre at left + 165.
                    int offset = seekRealWidth * seekBar.getProgress() / seekBar.getMax();
                    int left = seekBar.getLeft() + drawableWidth + offset;
                    // Subtracting half the label width centres the label over the computed thumb
                    // position.
                    infoArea.setX(left - infoArea.getWidth() / 2);
                }
                if (listener != null) {
                    listener.onProgressChanged(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (infoArea != null) {
                    infoArea.setVisibility(VISIBLE);
                }
                if (listener != null) {
                    listener.onStartTracking();
                }

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (infoArea != null) {
                    infoArea.setVisibility(GONE);
                }
                if (listener != null) {
                    listener.onStopTracking(seekBar);
                }
            }
        };
    }

    public interface SeekBarListener {
        void onProgressChanged(int progress);

        void onStartTracking();

        void onStopTracking(SeekBar seekBar);
    }
}
