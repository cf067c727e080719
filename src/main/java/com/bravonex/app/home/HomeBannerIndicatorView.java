/*
 * Shows one 40 by 2 dp bar per home banner, spaced 4 dp apart, with the selected bar using a
 * different drawable. setBannerCount rebuilds all bars and highlights the stored selected index.
 * setSelect only swaps the drawables on the existing bars.
 */
package com.bravonex.app.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bravonex.app.R;
import com.bravonex.cloudlib.common.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner indicator view in the home page
 *
 */

public class HomeBannerIndicatorView extends LinearLayout {

    /**
     * Set only through setBannerCount, which also rebuilds the bars.
     */
    private int bannerCount;

    /**
     * Kept across rebuilds, so a new banner count still highlights the previously selected index.
     * If that index is now out of range, no bar is highlighted.
     */
    private int selectedIndex;

    private List<View> indicatorViews;

    public HomeBannerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The count of the banners
     */
    public void setBannerCount(int count) {
        bannerCount = count;
        buildIndicators();
    }

    /**
     * Set the current selection view
     */
    public void setSelect(int index) {
        // With exactly one banner the call is ignored, and selectedIndex is not updated either.
        if (bannerCount == 1) {
            return;
        }

        selectedIndex = index;
        if ( indicatorViews != null ) {
            int count = indicatorViews.size();
            for ( int i = 0; i < count; i++ ) {
                View view = indicatorViews.get(i);
                // An index outside 0 to size minus 1 leaves every bar in the normal state.
                if ( i == index ) {
                    view.setBackgroundResource(R.drawable.home_banner_indicator_selected);
                } else {
                    view.setBackgroundResource(R.drawable.home_banner_indicator_normal);
                }
            }
        }
    }

    /**
     * Build the indicator views
     */
    private void buildIndicators() {
        // Removing the old views and clearing the list first keeps repeated calls from stacking up
        // extra bars.
        removeAllViews();

        if ( indicatorViews == null ) {
            indicatorViews = new ArrayList<>();
        }
        indicatorViews.clear();

        for ( int i = 0; i < bannerCount; i++ ) {
            View view = new View(getContext());
            LayoutParams params = new LayoutParams(UIUtils.dpToPx(getResources(), 40), UIUtils.dpToPx(getResources(), 2));
            params.gravity = Gravity.CENTER;
            // Only bars after the first get a left margin, so the gap appears between bars and not
            // before the first one.
            if ( i != 0 ) {
                params.setMargins(UIUtils.dpToPx(getResources(), 4), 0, 0, 0);
            }

            if ( i == selectedIndex ) {
                view.setBackgroundResource(R.drawable.home_banner_indicator_selected);
            } else {
                view.setBackgroundResource(R.drawable.home_banner_indicator_normal);
            }
            view.setLayoutParams(params);

            indicatorViews.add(view);
            addView(view);
        }
    }

}
