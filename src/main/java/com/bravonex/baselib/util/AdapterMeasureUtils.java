/*
 * Finds the widest item an adapter produces by building and measuring every item view with no size
 * limit, reusing one view while the view type stays the same.
 */
package com.bravonex.baselib.util;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

public class AdapterMeasureUtils {
    public static int measureMaxItemWidth(Context context, 
            BaseAdapter adapter) {
        int maxWidth = 0;
        // UNSPECIFIED lets each item report its natural width; an empty adapter returns 0.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        View itemView = null;
        int viewType = 0;
        FrameLayout parent = null;
        for (int i = 0; i < count; ++i) {
            int type = adapter.getItemViewType(i);
            // A view built for another type must not be handed back as convertView, so reuse
            // restarts.
            if (type != viewType) {
                itemView = null;
                viewType = type;
            }
            if (parent == null) {
                parent = new FrameLayout(context);
            }
            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            int width = itemView.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }
}
