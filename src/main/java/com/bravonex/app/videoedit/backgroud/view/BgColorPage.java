/*
 * A strip of color swatches built from an int array, or from BgResources.COLORS when none is
 * given. Each color becomes a ColorItem at its array index, and setSelectedColor maps a color back
 * to that index to select it and scroll to it.
 */
package com.bravonex.app.videoedit.backgroud.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.app.videoedit.backgroud.model.BgItem;
import com.bravonex.app.videoedit.backgroud.model.ColorItem;
import com.bravonex.baselib.common.BgResources;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.view.decoration.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class BgColorPage extends BgBasePage {

    private int[] colors;

    public BgColorPage(Context context, int[] colors, BgAdapter.Callback callback) {
        super(context, callback);
        // Set before setupRecycler, because getBgList reads it.
        this.colors = colors;
        setupRecycler();
    }

    @Override
    protected void setupRecycler() {
        super.setupRecycler();

        // Adds spacing of 16dp and 0dp, converted to pixels, after the base setup.
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                DensityUtils.dpToPx(TheApplication.getAppContext(), 16.0F), DensityUtils.dpToPx(TheApplication.getAppContext(), 0.0F)));
    }

    /**
     * colors is still null here, so the default palette is used.
     */
    public BgColorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRecycler();
    }

    public BgColorPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupRecycler();
    }


    @Override
    protected List<BgItem> getBgList() {
        List<BgItem> resultList = new ArrayList<>();
        if (colors == null) {
            colors = BgResources.COLORS;
        }

        for (int i = 0; i < colors.length; i++) {
            ColorItem item = new ColorItem(i, colors[i]);
            resultList.add(item);
        }
        return resultList;
    }

    public void setSelectedColor(int color) {
        int pos = indexOfColor(color);
        setSelectedByPos(pos);
    }

    /**
     * Returns the first matching position, or -1 if there is none, so a repeated color resolves to
     * its earliest index. The cast holds because getBgList builds only ColorItems.
     */
    private int indexOfColor(int color) {
        if (bgList != null) {
            int len = bgList.size();
            for (int i = 0; i < len; i++) {
                BgItem item = bgList.get(i);
                if (((ColorItem) item).getColor() == color) {
                    return i;
                }
            }
        }

        return -1;
    }
}
