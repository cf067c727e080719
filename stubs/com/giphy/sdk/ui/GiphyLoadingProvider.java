/* Replacement for the Giphy UI SDK (served by no registry): only the members the app calls; GiphyGridView asks a Giphy-style search API at the address its setting apiBaseUrl gives. */
package com.giphy.sdk.ui;

import android.graphics.drawable.Drawable;

public interface GiphyLoadingProvider {
    Drawable getLoadingDrawable(int position);
}
