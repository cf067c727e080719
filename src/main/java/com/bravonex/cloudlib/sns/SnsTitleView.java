/*
 * Title bar that inflates a layout into itself and wires up a back button, a divider and a title
 * text. applyTitle truncates the caption to the screen width left over after the side elements.
 * applyBackClick either shows the back button, or hides it and gives the title a left margin
 * instead.
 */
package com.bravonex.cloudlib.sns;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.DisplayUtils;

public class SnsTitleView extends RelativeLayout {

    protected View backButton;
    protected View divider;
    private TextView titleView;
    private View extraView;

    public SnsTitleView(Context context) {
        this(context, R.layout.cloudlib_title_view);
    }

    /**
     * Subclasses may pass another layout; it needs the ids backBtn, line and name, and any id it
     * lacks leaves that field null. The three sizes read here feed the title width budget in
     * applyTitle.
     */
    protected SnsTitleView(Context context, int layoutId) {
        super(context);
        this.setBackgroundColor(context.getResources().getColor(R.color.sns_title_color_dark));
        LayoutInflater inf = LayoutInflater.from(context);
        inf.inflate(layoutId, this);
        backButton = findViewById(R.id.backBtn);
        divider = findViewById(R.id.line);
        titleView = findViewById(R.id.name);
        titleHeight = context.getResources().getDimensionPixelSize(R.dimen.image_merger_title_height);
        sidePadding = context.getResources().getDimensionPixelSize(R.dimen.cloudlib_dp16);
        gapPadding = context.getResources().getDimensionPixelSize(R.dimen.cloudlib_dp10);
    }

    public void setTitleName(CharSequence caption) {
        applyTitle(caption, false);
    }
    
    private int titleHeight;

    private int sidePadding;

    private int gapPadding;

    public void applyTitle(CharSequence caption, boolean bold) {
        if (titleView != null) {
            if (titleView.getVisibility() != VISIBLE) {
                titleView.setVisibility(VISIBLE);
            }
            // Only bold is ever applied; passing false leaves whatever typeface the view already
            // has.
            if (bold) {
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            if (caption == null) {
                titleView.setText(null);
            } else {
                // Example with one line: screen 1080, titleHeight 144, sidePadding 48, gapPadding
                // 30 and text size 54 leave 1080 - 144 - 48 - 30 - 54 = 804 px for the caption. A
                // visible extraView takes off a second titleHeight.
                int maxLines = extraView != null && extraView.getVisibility() == View.VISIBLE ? 2 : 1;
                float maxWidth = DisplayUtils.getScreenWidth(getContext()) - titleHeight
                        * maxLines - sidePadding - gapPadding - titleView
                        .getTextSize();

                titleView.setText(DisplayUtils.truncateText(titleView.getPaint(),
                		maxWidth, caption.toString()));
            }
        }
    }

    public void setTitleName(int textResId) {
        setTitleName(getResources().getText(textResId));
    }
    
    public void setBackClickListener(View.OnClickListener listener) {
        applyBackClick(listener, true);
    }

    public void applyBackClick(View.OnClickListener listener, boolean show) {
        if (backButton != null) {
            if(show){
                if (backButton.getVisibility() != View.VISIBLE)
                    backButton.setVisibility(View.VISIBLE);
            }else{
                // Hiding the back button also replaces the title's layout params with wrap-content
                // LinearLayout params and a 16dp left margin, so the title keeps a gap from the
                // edge.
                if (backButton.getVisibility() != View.GONE)
                    backButton.setVisibility(View.GONE);
                int marginLeft = (int) (getContext().getResources()
                .getDimension(R.dimen.cloudlib_dp16));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(marginLeft, 0, 0, 0);

                titleView.setLayoutParams(params);
                
            }
            // The listener is set whether or not the button is shown.
            backButton.setOnClickListener(listener);
        }
    }
}
