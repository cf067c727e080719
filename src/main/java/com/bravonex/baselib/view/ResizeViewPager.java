/*
 * Sizes a ViewPager to the height of one registered page view and can block swiping. Callers
 * register views by index with addPageView; onMeasure measures the view stored for the current
 * pageIndex with unbounded height and forces the pager to exactly that height. applyPageHeight
 * selects the page and copies the last measured height into the layout params, while scrollEnabled
 * gates touch handling.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ResizeViewPager extends ViewPager {

    /**
     * Last measured page height; it is kept when the current index has no stored view, so the
     * pager keeps its previous height.
     */
    private int contentHeight = 0;
    private HashMap<Integer, View> pageViews = new LinkedHashMap<Integer, View>();
    private int pageIndex;
    private boolean scrollEnabled = true;

    public ResizeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        View child = pageViews.get(pageIndex);
        if (pageViews.size() > pageIndex && child != null) {
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentHeight = child.getMeasuredHeight();
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void applyPageHeight(int pageIndex) {
        this.pageIndex = pageIndex;
        if (pageViews.size() > pageIndex) {
            // The params are cast to LinearLayout.LayoutParams, so the pager is expected to sit in
            // a LinearLayout; contentHeight here is the value from the most recent measure pass.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            if(params == null){
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
            }else{
                params.height = contentHeight;
            }
            setLayoutParams(params);
        }
    }

    public void addPageView(View v, int index) {
        pageViews.put(index, v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!scrollEnabled){
            // Consuming the event without passing it on keeps the pager from paging on drag.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setScrollble(boolean scrollble) {
        scrollEnabled = scrollble;
    }
}
