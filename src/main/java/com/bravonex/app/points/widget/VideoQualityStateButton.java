/*
 * Custom FrameLayout that inflates a quality-choice button and restyles it for one of three
 * states: disabled, selected or enabled. Both constructors inflate the layout and apply the XML
 * background and label, so the child views exist before setState or setPremiumText is called.
 * setState stores the value, then swaps the background, check-image visibility and text color
 * together; setPremiumText separately shows or hides the premium label.
 */
package com.bravonex.app.points.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravonex.app.R;

public class VideoQualityStateButton extends FrameLayout {
    private int state;
    private RelativeLayout mainLayout;
    private ImageView selectImage;
    private TextView qualityText;
    private TextView premiumText;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Values other than 1, 2 and 3 are stored but leave the views as they were.
        switch (state) {
            // disabled
            case 1:
                mainLayout.setBackgroundResource(R.drawable.bg_disable_videogrid_quality);
                // Only the selected state shows the check image; the disabled and enabled states
                // hide it.
                selectImage.setVisibility(View.GONE);
                qualityText.setTextColor(getResources().getColor(R.color.pg_grey_100_1));
                break;
            // selected
            case 2:
                mainLayout.setBackgroundResource(R.drawable.bg_choose_videogrid_quality);
                selectImage.setVisibility(VISIBLE);
                qualityText.setTextColor(getResources().getColor(R.color.pg_aqua_500));
                break;
            // enabled
            case 3:
                mainLayout.setBackgroundResource(R.drawable.bg_enable_videogrid_quality);
                selectImage.setVisibility(View.GONE);
                qualityText.setTextColor(getResources().getColor(R.color.pg_grey_900));
                break;
            default:
                break;
        }
    }

    public VideoQualityStateButton(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public VideoQualityStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated layout its child, so findViewById below
        // searches it.
        inflater.inflate(R.layout.video_quality_btn, this, true);

        mainLayout = findViewById(R.id.quality_main_layout);
        selectImage = findViewById(R.id.quality_select_img);
        qualityText = findViewById(R.id.quality_text);
        premiumText = findViewById(R.id.premium_text);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VideoQualityButton);
        // Without the attribute the background falls back to transparent; without a text attribute
        // the id stays 0 and the label is left unchanged.
        int mainLayoutResId = ta.getResourceId(R.styleable.VideoQualityButton_vq_background, android.R.color.transparent);
        int descResId = ta.getResourceId(R.styleable.VideoQualityButton_vq_text, 0);
        // Both ids are read before the TypedArray is recycled, since it cannot be used afterwards.
        ta.recycle();

        // The null checks skip styling when the inflated layout lacks these views.
        if (null != mainLayout) {
            mainLayout.setBackgroundResource(mainLayoutResId);
        }

        if (null != qualityText && 0 != descResId) {
            qualityText.setText(descResId);
        }
    }

    public void setPremiumText(boolean isPremium) {
        premiumText.setVisibility(isPremium ? View.VISIBLE : View.GONE);
    }
}
