/* Stand-in for the Giphy UI SDK, which no registry serves: holds only the members the app calls; the grid loads nothing. */
package com.giphy.sdk.ui;

import android.graphics.drawable.Drawable;

public interface GiphyLoadingProvider {
    Drawable getLoadingDrawable(int position);
}
