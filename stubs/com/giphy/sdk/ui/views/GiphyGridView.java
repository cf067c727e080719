/* Stand-in for the Giphy UI SDK, which no registry serves: holds only the members the app calls; the grid loads nothing. */
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.giphy.sdk.ui.GiphyLoadingProvider;
import com.giphy.sdk.ui.pagination.GPHContent;

/** Keeps its settings and content; with no Giphy service here, each new content reports 0 results. */
public class GiphyGridView extends FrameLayout {
    private int direction;
    private int spanCount;
    private GiphyLoadingProvider loadingProvider;
    private boolean showCheckeredBackground;
    private GPHGridCallback callback;
    private GPHContent content;

    public GiphyGridView(Context context) { super(context); }
    public GiphyGridView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDirection(int direction) { this.direction = direction; }
    public void setSpanCount(int spanCount) { this.spanCount = spanCount; }
    public int getSpanCount() { return spanCount; }
    public void setGiphyLoadingProvider(GiphyLoadingProvider provider) { this.loadingProvider = provider; }
    public void setShowCheckeredBackground(boolean show) { this.showCheckeredBackground = show; }
    public void setCallback(GPHGridCallback callback) { this.callback = callback; }
    public GPHContent getContent() { return content; }

    public void setContent(GPHContent content) {
        this.content = content;
        if (callback != null) callback.contentDidUpdate(0);
    }
}
