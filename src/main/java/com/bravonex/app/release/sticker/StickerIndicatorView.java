/*
 * Draws a row of small dot radio buttons as a page indicator, one per count given to
 * setIndicatorNumber, with the first dot checked after each rebuild; setChecked then moves the
 * check by position.
 */
package com.bravonex.app.release.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravonex.app.R;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.cloudlib.common.UIUtils;

public class StickerIndicatorView extends RadioGroup {
    private int indicatorCount = 0;

    public StickerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // indicatorCount is still 0 here, so the view starts with no dots.
        rebuildIndicators();
    }

    public void setIndicatorNumber(int number) {
        this.indicatorCount = number;
        rebuildIndicators();
        AppLog.verbose("set indicator num  = " + number);
    }

    public void setChecked(int position) {
        RadioButton button = (RadioButton) findViewById(position);
        if (button == null) {
            return;
        }

        button.setChecked(true);
        AppLog.verbose("setchecked = " + position);
    }

    private void rebuildIndicators() {
        removeAllViews();
        for (int i = 0; i < indicatorCount; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            // Ids run from 0 to count - 1 so setChecked can find a dot by its position; a position
            // outside that range is ignored.
            radioButton.setId(i);
            LayoutParams lp = new LayoutParams(UIUtils.dpToPx(getResources(), 4.0f), UIUtils.dpToPx(getResources(), 4.0f));
            lp.gravity = Gravity.CENTER;
            radioButton.setButtonDrawable(null);
            radioButton.setBackgroundResource(R.drawable.shape_indicator_ffffff);
            // Only dots after the first get an 8 dp left margin, so the gaps fall between dots and
            // not before the row.
            if (0 == i)
                radioButton.setChecked(true);
            else
                lp.setMargins(UIUtils.dpToPx(getResources(), 8.0f), 0, 0, 0);

            radioButton.setLayoutParams(lp);
            addView(radioButton);
        }
    }

}
