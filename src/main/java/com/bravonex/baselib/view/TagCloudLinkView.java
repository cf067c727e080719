/*
 * Keeps tags and their keywords in two lists, filled in step by addTag. Nothing appears until
 * drawTags, which rebuilds the children from those lists and attaches a click handler to each tag.
 * onMeasure and onLayout make the same walk from left to right: a child that would pass the width
 * starts a new row below the tallest child of the row before. So each pass must see the same order
 * and sizes for the rows to match.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Lays tag views out in rows that wrap at the view's width; a tap on a tag reports its keyword. */
public class TagCloudLinkView extends ViewGroup {
    public interface TagSelectListener {
        void onTagSelected(View tag, String keyword, byte type);
    }

    private final List<View> tags = new ArrayList<>();
    private final List<String> keywords = new ArrayList<>();
    private TagSelectListener listener;
    /**
     * 0 until setType is called.
     */
    private byte type;

    public TagCloudLinkView(Context context) {
        super(context);
    }

    public TagCloudLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The kind of tags shown here, passed back with each selection. */
    public void setType(byte type) {
        this.type = type;
    }

    public void addTag(View tag, String keyword) {
        tags.add(tag);
        keywords.add(keyword);
    }

    public void removeAllTags() {
        tags.clear();
        keywords.clear();
        // Clears the lists and the shown children together, so a later drawTags shows only tags
        // added after this.
        removeAllViews();
    }

    public void setOnTagSelectListener(TagSelectListener listener) {
        this.listener = listener;
    }

    /** Puts the added tags on screen. */
    public void drawTags() {
        // Removing first detaches every tag, so calling drawTags again re-adds the same views
        // without duplicates.
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            View tag = tags.get(i);
            String keyword = keywords.get(i);
            tag.setOnClickListener(v -> {
                // The keyword is fixed for each tag, but type is read at click time, so a setType
                // after drawTags still applies.
                if (listener != null) listener.onTagSelected(v, keyword, type);
            });
            addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit every child stays on one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxWidth = Integer.MAX_VALUE;
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // x > 0 keeps the first child of a row on that row even when it alone is wider than
            // the limit. With limit 300 and three 120-wide children, the first row holds two and
            // the third starts a new row.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // resolveSize keeps the wanted size within the parent's limits.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed relative to this view, starting at its top-left corner, with no
        // padding.
        int maxWidth = r - l, x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
